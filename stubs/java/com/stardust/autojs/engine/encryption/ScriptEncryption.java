// Stand-in for the script engine library's ScriptEncryption: AES over the bytes after the header,
// with a key that this stand-in holds.
package com.stardust.autojs.engine.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ScriptEncryption {
    public static final byte[] KEY = "stand-in-aes-key".getBytes(StandardCharsets.US_ASCII);

    public static byte[] decrypt(byte[] bytes, int start) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return cipher.doFinal(bytes, start, bytes.length - start);
    }
}
