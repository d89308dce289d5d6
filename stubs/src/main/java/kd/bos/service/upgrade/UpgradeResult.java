// Stand-in for the host platform: the outcome of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {

    // The steps only ever report failure (setSuccess(false)); a step that reports none succeeded.
    private boolean success = true;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    // The log and the error level (e.g. "warning") are not read back in the stand-in.
    public void setLog(String log) {
    }

    public void setEl(String el) {
    }
}
