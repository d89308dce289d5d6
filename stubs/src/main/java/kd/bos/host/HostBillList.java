// Stand-in for the host platform: the list control of a bill list form, showing the stored bills of one entity.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * Rows are the ids of the bills that pass the main-org filter ("org" in the orgs where the user
 * holds the view permission on the entity) as the plug-ins' setFilter leaves it. Operations of
 * the list run on the ticked rows; a hyperlink the plug-ins do not cancel opens the bill.
 */
public class HostBillList extends BillList {

    /** The view permission item, as the project's own permission look-ups name it. */
    private static final String VIEW_PERMISSION = "47150e89000000ac";

    private final String entity;
    private final List<Object> rows = new ArrayList<>();
    private int loadCount;

    HostBillList(String key, String entity) {
        super(key);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /** The ids of the bills shown, in stored order. */
    public List<Object> getRows() {
        return Collections.unmodifiableList(rows);
    }

    /** How often the rows were loaded; opening the list loads them once. */
    public int getLoadCount() {
        return loadCount;
    }

    @Override
    public void refreshData() {
        HostView view = (HostView) getView();
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), entity, VIEW_PERMISSION);
        SetFilterEvent event = new SetFilterEvent(new QFilter("org", "in", orgIds));
        view.plugins().forEach(plugin -> plugin.setFilter(event));
        QFilter filter = event.getMainOrgQFilter();
        rows.clear();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter == null ? null : filter.toArray())) {
            if (!rows.contains(row.get("id"))) {
                rows.add(row.get("id"));
            }
        }
        loadCount++;
    }

    /** The user ticks these rows (and only these); the focus goes to the last one. */
    public void select(Object... pks) {
        getSelectedRows().clear();
        for (Object pk : pks) {
            getSelectedRows().add(row(pk));
        }
        setCurrentSelectedRowInfo(pks.length == 0 ? null : row(pks[pks.length - 1]));
    }

    /** The user clicks the hyperlink of a field in the row of that bill (the row gets the focus). */
    public void hyperLinkClick(String fieldName, Object pk) {
        setCurrentSelectedRowInfo(row(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, fieldName, rows.indexOf(pk)));
        HostView view = (HostView) getView();
        view.plugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entity);
            parameter.setPkId(pk);
            view.showForm(parameter);
        }
    }

    /** The ids of the ticked rows, for an operation of the list. */
    Object[] selectedPks() {
        return getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    private ListSelectedRow row(Object pk) {
        if (!rows.contains(pk)) {
            throw new IllegalArgumentException("HostBillList: " + entity + " list shows no bill " + pk);
        }
        DynamicObject bill = DataStore.load(entity, pk);
        return new ListSelectedRow(pk, bill.getString("billno"));
    }
}
