// Stand-in for the script engine library's encrypted file header: an encrypted script file starts
// with these 8 bytes.
package com.stardust.autojs.script;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EncryptedScriptFileHeader {
    public static final byte[] HEADER = "XJSENC01".getBytes(StandardCharsets.US_ASCII);

    public static boolean isValidFile(byte[] bytes) {
        return bytes.length >= HEADER.length && Arrays.equals(Arrays.copyOf(bytes, HEADER.length), HEADER);
    }
}
