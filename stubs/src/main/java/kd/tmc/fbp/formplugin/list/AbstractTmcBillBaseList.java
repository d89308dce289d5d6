// Replacement for the framework layer: base of the bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public abstract class AbstractTmcBillBaseList extends AbstractFormPlugin {

    // Key of the list control on a bill list form.
    private static final String BILL_LIST_KEY = "billlistap";

    /** The id of the selected bill when exactly one row is selected, else null. */
    public Long getSelectedId() {
        BillList billList = this.getControl(BILL_LIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            return null;
        }
        Object pk = selectedRows.get(0).getPrimaryKeyValue();
        if (pk == null) {
            return null;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
