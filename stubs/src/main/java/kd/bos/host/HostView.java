// Stand-in for the host platform: the view of an open form; what it shows is recorded for reading.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Controls are made on first use: fields by their metadata kind (combo/mulcombo ComboEdit,
 * decimal DecimalEdit, date/datetime DateEdit, ref BasedataEdit, others FieldEdit), entries as
 * EntryGrid, and the keys listed under "controls" (tab, toolbar, control, billlist). Unknown keys give null.
 * Visibility and enabled state are recorded per key (and per row); notifications, shown forms,
 * confirmations, field tips and invoked operations are kept in order.
 */
public class HostView implements IFormView {

    public record Notification(String kind, String message) {
    }

    public record Invoked(String operateKey) {
    }

    private final FormMeta meta;
    private final FormShowParameter parameter;
    private final HostModel model;
    private final IPageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, String> fieldTips = new HashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<Invoked> invoked = new ArrayList<>();
    private FormHost host;

    HostView(FormMeta meta, FormShowParameter parameter, DynamicObjectType type) {
        this.meta = meta;
        this.parameter = parameter;
        this.model = new HostModel(type, this);
    }

    void attach(FormHost host, List<AbstractFormPlugin> formPlugins) {
        this.host = host;
        plugins.addAll(formPlugins);
    }

    List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    FormMeta meta() {
        return meta;
    }

    HostModel hostModel() {
        return model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String kind = meta.controlKind(key);
        if (kind != null) {
            return switch (kind) {
                case "tab" -> new Tab(key);
                case "toolbar" -> new Toolbar(key);
                case "billlist" -> new HostBillList(key, meta.listOf());
                case "reportfilter" -> new kd.bos.report.filter.ReportFilter(key);
                default -> new Control(key);
            };
        }
        if (meta.isEntry(key)) {
            return new EntryGrid(key);
        }
        String fieldKind = meta.fieldKind(key);
        if (fieldKind == null) {
            return null;
        }
        IDataEntityProperty property = model.propertyOf(key);
        if (fieldKind.startsWith("ref:")) {
            return new BasedataEdit(key, property);
        }
        return switch (fieldKind) {
            case "combo", "mulcombo" -> new ComboEdit(key, property);
            case "decimal" -> new DecimalEdit(key, property);
            case "date", "datetime" -> new DateEdit(key, property);
            default -> new FieldEdit(key, property);
        };
    }

    /** The list control of a list form, or null for other forms. */
    HostBillList billList() {
        return meta.billListKey() == null ? null : getControl(meta.billListKey());
    }

    /** Runs the operation through the form host: events around it, entry-row operations in the model. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = host.runOperation(operateKey);
        invoked.add(new Invoked(operateKey));
        return result;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(listener);
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add(new Notification("tip", msg));
    }

    @Override
    public void showTipNotification(String msg, Integer duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(new Notification("success", msg));
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add(new Notification("error", msg));
    }

    @Override
    public void showFieldTip(String fieldKey, String msg) {
        if (msg == null) {
            fieldTips.remove(fieldKey);
        } else {
            fieldTips.put(fieldKey, msg);
        }
    }

    // Nothing is drawn, so there is nothing to refresh.
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    // Reading what the form shows.

    /** The visibility last set on the key, or null if never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** The enabled state last set on the key, or null if never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    /** The enabled state last set on the key for that row, or null if never set. */
    public Boolean getEnable(String key, int rowIndex) {
        return enabled.get(key + "#" + rowIndex);
    }

    public boolean isMustInput(String key) {
        return getControl(key) instanceof FieldEdit field && field.isMustInput();
    }

    public String getFieldTip(String key) {
        return fieldTips.get(key);
    }

    public List<Notification> getNotifications() {
        return Collections.unmodifiableList(notifications);
    }

    /** The messages of the tip notifications, in order. */
    public List<String> getTips() {
        return notifications.stream().filter(n -> "tip".equals(n.kind())).map(Notification::message).toList();
    }

    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /** The listeners of the confirmations shown, in order. */
    public List<ConfirmCallBackListener> getConfirms() {
        return Collections.unmodifiableList(confirms);
    }

    public List<Invoked> getInvokedOperations() {
        return Collections.unmodifiableList(invoked);
    }
}
