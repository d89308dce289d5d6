// Stand-in for the host platform: the outcome of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {

    // The steps only ever report failure (setSuccess(false)); a step that reports none succeeded.
    private boolean success = true;
    private String errorInfo;
    private String log;
    private String el;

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

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /** The error level, e.g. "warning". */
    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
