// Stand-in for the script engine library's JavaScriptFileSource: a script read from a file.
package com.stardust.autojs.script;

import com.stardust.pio.PFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class JavaScriptFileSource extends JavaScriptSource {
    private final File mFile;

    public JavaScriptFileSource(File file) {
        super(file.getName());
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public String getScript() {
        return new String(PFiles.readBytes(mFile.getPath()), StandardCharsets.UTF_8);
    }
}
