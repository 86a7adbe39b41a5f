/*
 * Holds the exit code and device type from a cloud UID check, as read by
 * ChangePinActivity.checkDevType.
 */
package com.norbero.cloud;

public class CheckUidResult {
    private int exitCode;
    private String devType;


    public CheckUidResult(int exitCode, String devType) {
        this.exitCode = exitCode;
        this.devType = devType;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getDevType() {
        return devType;
    }
}
