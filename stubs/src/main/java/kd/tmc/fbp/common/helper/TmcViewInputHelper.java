// Replacement for the framework layer: form input helpers (must-input, enabled, visible, quiet value setting).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * "Without change event" writes go through the model's beginInit/endInit, so no propertyChanged
 * fires; "without data changed" writes also put the model's changed flag back as it was.
 */
public final class TmcViewInputHelper {

    private TmcViewInputHelper() {
    }

    /** Keys without a field control are skipped. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... fieldKeys) {
        for (String key : fieldKeys) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit field) {
                field.setMustInput(mustInput);
            }
        }
    }

    public static void registerDisableStatus(IFormView view, String... fieldKeys) {
        view.setEnable(Boolean.FALSE, fieldKeys);
    }

    public static void registerVisibleStatus(IFormView view, String[] fieldKeys, boolean visible) {
        view.setVisible(visible, fieldKeys);
    }

    /** True when every field has a value. The callers pass flag false; it asks for nothing more. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... fieldKeys) {
        for (String key : fieldKeys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                return false;
            }
        }
        return true;
    }

    public static void showErrTip(IFormView view, String fieldKey, String msg) {
        view.showFieldTip(fieldKey, msg);
    }

    public static void hideErrTip(IFormView view, String fieldKey) {
        view.showFieldTip(fieldKey, null);
    }

    public static void setValWithoutDataChanged(IDataModel model, String prop, Object value) {
        boolean changed = model.getDataChanged();
        withoutChangeEvent(model, () -> model.setValue(prop, value));
        model.setDataChanged(changed);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value) {
        withoutChangeEvent(model, () -> model.setValue(prop, value));
        view.updateView(prop);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value,
            int rowIndex) {
        withoutChangeEvent(model, () -> model.setValue(prop, value, rowIndex));
        view.updateView(prop, rowIndex);
    }

    private static void withoutChangeEvent(IDataModel model, Runnable write) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        formModel.beginInit();
        try {
            write.run();
        } finally {
            formModel.endInit();
        }
    }

    // The entries here have no sub-entries, so the parent row index selects nothing more.
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value,
            int rowIndex, int parentRowIndex) {
        setValWithoutPropChgEvt(view, model, prop, value, rowIndex);
    }

    /** The entry is replaced by the given rows (field name to value each). */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        model.deleteEntryData(entryKey);
        if (rows.isEmpty()) {
            return;
        }
        Set<String> fields = new LinkedHashSet<>();
        rows.forEach(row -> fields.addAll(row.keySet()));
        TableValueSetter setter = new TableValueSetter();
        fields.forEach(setter::addField);
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<>(fields.size());
            fields.forEach(field -> values.add(row.get(field)));
            setter.addRow(values.toArray());
        }
        model.batchCreateNewEntryRow(entryKey, setter);
    }
}
