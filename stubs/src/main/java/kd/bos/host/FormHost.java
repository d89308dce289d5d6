// Stand-in for the host platform: opens a form with the plug-ins its metadata lists and acts on it as a user.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * Opening fires registerListener, then afterCreateNewData (new form) or loads the bill (a
 * BillShowParameter with a pk; refused unless the user may view it or the opener says the rights
 * are checked), then beforeBindData and afterBindData; the form starts unchanged.
 * The instance methods are what a user does on the open form; the events reach the plug-ins that
 * registered for them (clicks, toolbar items, F7, hyperlinks) or all plug-ins (field post back,
 * value changes, rows, operations), and close callbacks reach the plug-in named in them.
 */
public final class FormHost {

    private record Target(String field, int row) {
    }

    /** The view permission item, as the project's own permission look-ups name it. */
    private static final String VIEW_PERMISSION = "47150e89000000ac";

    private final HostView view;
    private final Map<ListShowParameter, Target> f7Targets = new IdentityHashMap<>();

    private FormHost(HostView view) {
        this.view = view;
    }

    public static FormHost openNew(String formId) {
        return openNew(formId, Map.of());
    }

    public static FormHost openNew(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    public static FormHost openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter);
    }

    /** Opens the form the parameter names; also how a form a plug-in showed is opened. */
    public static FormHost open(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        FormMeta meta = FormMeta.load(formId);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        Object pk = parameter instanceof BillShowParameter bill ? bill.getPkId() : null;
        boolean isNew = pk == null || pk instanceof Number number && number.longValue() == 0L;
        if (parameter.getStatus() == null) {
            boolean readOnly = parameter instanceof BillShowParameter bill
                    && bill.getBillStatus() == BillOperationStatus.VIEW;
            parameter.setStatus(isNew ? OperationStatus.ADDNEW : readOnly ? OperationStatus.VIEW : OperationStatus.EDIT);
        }
        HostView view = new HostView(meta, parameter, type);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String className : meta.plugins()) {
            AbstractFormPlugin plugin = create(className);
            plugin.setView(view);
            plugins.add(plugin);
        }
        FormHost host = new FormHost(view);
        view.attach(host, plugins);
        EventObject event = new EventObject(view);
        plugins.forEach(plugin -> plugin.registerListener(event));
        HostModel model = view.hostModel();
        if (isNew) {
            model.createNewData(meta.entryRows());
            plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        } else {
            DynamicObject bill = DataStore.load(formId, pk);
            if (bill == null) {
                throw new IllegalArgumentException("FormHost: " + formId + " has no bill " + pk);
            }
            if (!((BillShowParameter) parameter).isHasRight() && !mayView(parameter, bill)) {
                throw new IllegalStateException("FormHost: the user may not view " + formId + " bill " + pk);
            }
            model.loadData(bill);
        }
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        plugins.forEach(plugin -> plugin.afterBindData(event));
        if (view.billList() != null) {
            view.billList().refreshData();
        }
        model.setDataChanged(false);
        return host;
    }

    /** The user holds the view permission on the bill's entity in its org (a bill without an org is open to all). */
    private static boolean mayView(FormShowParameter parameter, DynamicObject bill) {
        if (!bill.getDataEntityType().getProperties().containsKey("org")
                || !(bill.get("org") instanceof DynamicObject org)) {
            return true;
        }
        return TmcOrgDataHelper.hasPermission(parameter.getAppId(), RequestContext.get().getCurrUserId(),
                (Long) org.getPkValue(), parameter.getFormId(), VIEW_PERMISSION);
    }

    private static AbstractFormPlugin create(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FormHost: cannot create plug-in " + className, e);
        }
    }

    public HostView getView() {
        return view;
    }

    public HostModel getModel() {
        return view.hostModel();
    }

    /** The user types a value into a header field, or into an entry field of the current row. */
    public boolean setValue(String key, Object value) {
        String entry = getModel().entryOf(key);
        return setValue(key, value, entry == null ? 0 : getModel().getEntryCurrentRowIndex(entry));
    }

    /**
     * The user types a value into a field (of that row, for an entry field; the row gets the
     * focus). beforeFieldPostBack may refuse it; false then, and the value stays.
     */
    public boolean setValue(String key, Object value, int row) {
        HostModel model = getModel();
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BeforeFieldPostBackEvent postBack = new BeforeFieldPostBackEvent(view.getControl(key), value, row);
        view.plugins().forEach(plugin -> plugin.beforeFieldPostBack(postBack));
        if (postBack.isCancel()) {
            return false;
        }
        model.setValue(key, value, row);
        return true;
    }

    public void click(String key) {
        Control control = requireControl(key);
        EventObject event = new EventObject(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(event);
        }
    }

    /** A toolbar item is clicked; false when beforeItemClick cancels it. */
    public boolean itemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = requireControl(toolbarKey);
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        listeners.forEach(listener -> listener.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey);
        listeners.forEach(listener -> listener.itemClick(click));
        return true;
    }

    /**
     * The user opens the F7 list of a base-data field (row for an entry field). Returns the list
     * shown, with the filters and close callback the plug-ins put on it, or null when one cancels.
     */
    public ListShowParameter f7(String fieldKey, int row) {
        BasedataEdit edit = requireControl(fieldKey);
        String entry = getModel().entryOf(fieldKey);
        if (entry != null) {
            getModel().setEntryCurrentRowIndex(entry, row);
        }
        IDataEntityProperty property = edit.getProperty();
        ListShowParameter list = new ListShowParameter();
        list.setFormId(((DynamicProperty) property).getItemType().getName());
        String typeField = view.meta().typeField(fieldKey);
        if (typeField != null && getModel().getValue(typeField, row) instanceof String entity && !entity.isBlank()) {
            list.setFormId(entity);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        f7Targets.put(list, new Target(fieldKey, row));
        view.showForm(list);
        return list;
    }

    /** The ids of the records the list would show: its entity filtered by its QFilters. */
    public static List<Object> listPks(ListShowParameter list) {
        QFilter[] filters = list.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        List<Object> pks = new ArrayList<>();
        QueryServiceHelper.query(list.getFormId(), "id", filters).forEach(row -> pks.add(row.get("id")));
        return pks;
    }

    /**
     * The user picks rows in a list the form showed. With a close callback the plug-in gets the
     * picked rows; an F7 list without one sets its field to the first pick.
     */
    public void pick(ListShowParameter list, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject record = DataStore.load(list.getFormId(), pk);
            if (record == null) {
                throw new IllegalArgumentException("FormHost.pick: " + list.getFormId() + " has no record " + pk);
            }
            rows.add(new ListSelectedRow(record.getPkValue(), displayName(record)));
        }
        Target target = f7Targets.get(list);
        if (list.getCloseCallBack() == null && target != null) {
            setValue(target.field(), rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue(), target.row());
            return;
        }
        closeChild(list, rows);
    }

    private static String displayName(DynamicObject record) {
        DynamicObjectType type = record.getDataEntityType();
        if (type.getProperties().containsKey("name")) {
            return record.getString("name");
        }
        return type.getProperties().containsKey("billno") ? record.getString("billno") : null;
    }

    /** A child form the plug-ins showed closes with that return data (null: closed without one). */
    public void closeChild(FormShowParameter child, Object returnData) {
        CloseCallBack callBack = child.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /** The user clicks the hyperlink of an entry field in that row. */
    public void hyperLinkClick(String fieldKey, int row) {
        String entry = getModel().entryOf(fieldKey);
        if (entry == null) {
            throw new IllegalArgumentException("FormHost.hyperLinkClick: " + fieldKey + " is not an entry field");
        }
        getModel().setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = requireControl(entry);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldKey, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperLinkClickListeners())) {
            listener.hyperLinkClick(event);
        }
    }

    /** The user answers the last confirmation the form showed. */
    public void answerConfirm(MessageBoxResult result) {
        List<ConfirmCallBackListener> confirms = view.getConfirms();
        if (confirms.isEmpty()) {
            throw new IllegalStateException("FormHost.answerConfirm: the form showed no confirmation");
        }
        ConfirmCallBackListener listener = confirms.get(confirms.size() - 1);
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /** The user adds a row to an entry grid (afterAddRow fires). Returns its index. */
    public int addRow(String entryKey) {
        return getModel().createNewEntryRow(entryKey);
    }

    /** The user inserts a row before that row of an entry grid (afterAddRow fires). Returns its index. */
    public int insertRow(String entryKey, int row) {
        return getModel().insertEntryRow(entryKey, row);
    }

    /** The user deletes rows of an entry grid (afterDeleteRow fires). */
    public void deleteRows(String entryKey, int... rows) {
        getModel().deleteEntryRows(entryKey, rows);
    }

    /** The user runs an operation of the form (a button bound to it). */
    public OperationResult invokeOperation(String operateKey) {
        return view.invokeOperation(operateKey);
    }

    /**
     * beforeDoOperation (may cancel), the operation, afterDoOperation. The form's own operations
     * (metadata "type") act on the model or view; others run through OperationRunner on the form's
     * data, and after success the form shows the bill as stored.
     */
    OperationResult runOperation(String operateKey) {
        FormMeta.FormOperation formOperation = view.meta().formOperation(operateKey);
        AbstractOperate operate = new AbstractOperate(operateKey);
        if (formOperation != null && formOperation.entryId() != null) {
            operate.getParameter().put("entryId", formOperation.entryId());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.plugins().forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult();
        }
        OperationResult result = formOperation != null ? runFormOperation(formOperation) : runBillOperation(operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        view.plugins().forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    private OperationResult runFormOperation(FormMeta.FormOperation operation) {
        HostModel model = getModel();
        String entry = operation.entryId();
        switch (operation.type()) {
            case "newentry" -> model.createNewEntryRow(entry);
            case "deleteentry" -> {
                int row = model.getEntryCurrentRowIndex(entry);
                if (row >= 0) {
                    model.deleteEntryRows(entry, new int[]{row});
                }
            }
            case "copyentryrow" -> {
                int row = model.getEntryCurrentRowIndex(entry);
                if (row >= 0) {
                    DynamicObject source = model.getEntryRowEntity(entry, row);
                    TableValueSetter copy = new TableValueSetter();
                    List<Object> values = new ArrayList<>();
                    for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                        if (!"id".equals(property.getName())) {
                            copy.addField(property.getName());
                            values.add(source.get(property.getName()));
                        }
                    }
                    copy.addRow(values.toArray());
                    model.batchCreateNewEntryRow(entry, copy);
                }
            }
            case "viewbill" -> {
                DynamicObject bill = (DynamicObject) model.getValue(operation.field());
                if (bill != null) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(bill.getDataEntityType().getName());
                    parameter.setPkId(bill.getPkValue());
                    parameter.setBillStatus(BillOperationStatus.VIEW);
                    view.showForm(parameter);
                }
            }
            default -> throw new IllegalStateException("FormHost: unknown form operation type " + operation.type());
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    private OperationResult runBillOperation(String operateKey) {
        HostBillList list = view.billList();
        if (list != null) {
            // A list form's operations act on the ticked rows; the plug-ins refresh the list.
            return OperationRunner.execute(operateKey, list.getEntity(), list.selectedPks(), OperateOption.create());
        }
        HostModel model = getModel();
        String entity = view.meta().formId();
        DynamicObject data = model.getDataEntity();
        OperationResult result = OperationRunner.execute(operateKey, entity, new DynamicObject[]{data},
                OperateOption.create());
        if (result.isSuccess()) {
            DynamicObject stored = DataStore.load(entity, data.getPkValue());
            if (stored != null) {
                model.loadData(stored);
            }
            model.setDataChanged(false);
        }
        return result;
    }

    private <T extends Control> T requireControl(String key) {
        T control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("FormHost: form " + view.meta().formId() + " has no control " + key);
        }
        return control;
    }
}
