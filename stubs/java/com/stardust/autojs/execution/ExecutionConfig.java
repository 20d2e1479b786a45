// Stand-in for the script engine library's ExecutionConfig: the working directory and the intent
// flags of a script's screen.
package com.stardust.autojs.execution;

public class ExecutionConfig {
    private final String mWorkingDirectory;
    private int mIntentFlags;

    public ExecutionConfig(String workingDirectory) {
        mWorkingDirectory = workingDirectory;
    }

    public int getIntentFlags() {
        return mIntentFlags;
    }

    public void setIntentFlags(int intentFlags) {
        mIntentFlags = intentFlags;
    }
}
