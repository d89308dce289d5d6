// Stand-in for the host platform: list control of a bill list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The rows the user ticked and the row in focus; the host's list control loads the rows. */
public abstract class BillList extends Control {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    protected BillList(String key) {
        super(key);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return currentRow == null ? null : currentRow.getPrimaryKeyValue();
    }

    // Host plumbing: the row the user put the focus on.
    protected void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentRow = row;
    }

    /** Loads the rows again, with the filters the plug-ins set. */
    public abstract void refreshData();
}
