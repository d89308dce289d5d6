// Stand-in for the host platform: a hyperlink click in a bill list, which listeners may cancel.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    // Host: a cancelled click does not open the bill.
    public boolean isCancel() {
        return cancel;
    }
}
