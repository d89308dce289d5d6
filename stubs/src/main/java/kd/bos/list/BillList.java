// Stand-in for the host platform: list control of a bill list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        throw new UnsupportedOperationException("BillList.getCurrentSelectedRowInfo not yet");
    }

    public ListSelectedRowCollection getSelectedRows() {
        throw new UnsupportedOperationException("BillList.getSelectedRows not yet");
    }

    public Object getFocusRowPkId() {
        throw new UnsupportedOperationException("BillList.getFocusRowPkId not yet");
    }

    public void refreshData() {
        throw new UnsupportedOperationException("BillList.refreshData not yet");
    }
}
