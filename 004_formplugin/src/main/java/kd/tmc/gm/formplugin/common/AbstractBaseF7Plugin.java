package kd.tmc.gm.formplugin.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base of the "type + text" pickers. A text field holds the name of a party whose type field says
 * which base data it comes from; clicking the text opens that base data's list, and the pick is
 * written back as name (text field) and id (id field). The fields may sit on the header or in an
 * entry; entry fields are read and written on the entry's current row.
 */
public abstract class AbstractBaseF7Plugin extends AbstractBillPlugIn {

    /**
     * 文本字段 -> (类型字段, 资料id字段)
     */
    protected abstract Map<String, Pair<String, String>> getFieldMap();

    /**
     * The list form of a type. Empty or null means the type has no base data (free text).
     */
    protected abstract String getF7FormId(String type);

    /**
     * A filter for the list opened from textField for that type; null adds none.
     */
    protected QFilter getCustomFilter(String textField, String type) {
        return null;
    }

    protected void addCustomFilter(String textField, ListShowParameter lsp) {
        QFilter customFilter = getCustomFilter(textField, getBaseType(textField));
        if (customFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(customFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册文本字段点击监听
        Map<String, Pair<String, String>> fieldMap = getFieldMap();
        if (fieldMap.size() > 0) {
            addClickListeners(fieldMap.keySet().toArray(new String[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();
        if (!getFieldMap().containsKey(key)) {
            return;
        }
        String baseType = getBaseType(key);
        if (EmptyUtil.isEmpty(baseType)) {
            String typeField = getFieldMap().get(key).getLeft();
            ComboEdit control = this.getControl(typeField);
            LocaleString fieldName = control.getProperty().getDisplayName();
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s", "AbstractBaseF7Plugin_0", "tmc-gm-formplugin", new Object[0]), fieldName));
            return;
        }
        String f7FormId = getF7FormId(baseType);
        if (EmptyUtil.isEmpty(f7FormId)) {
            // 其他类型没有对应资料，不弹出F7，手工录入
            this.getView().showTipNotification(ResManager.loadKDString("请手工输入。", "AbstractBaseF7Plugin_1", "tmc-gm-formplugin", new Object[0]));
            return;
        }
        showF7(key, f7FormId);
    }

    /**
     * The text field key is the callback action id, so closedCallBack knows which pair to fill.
     * Single selection, since the id field holds one id.
     */
    private void showF7(String textField, String f7FormId) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(f7FormId, false, 3, true);
        addCustomFilter(textField, lsp);
        if ("bos_org".equals(f7FormId)) {
            // The org list is opened with the same org function as the other org pickers here.
            lsp.setCustomParam("orgFuncId", "08");
        }
        lsp.setCloseCallBack(new CloseCallBack(this, textField));
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String textField = e.getActionId();
        if (!getFieldMap().containsKey(textField)) {
            return;
        }
        ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
        // Closing without a selection keeps the current name and id.
        if (selectedRowCol == null || selectedRowCol.size() == 0) {
            return;
        }
        ListSelectedRow selectedRow = selectedRowCol.get(0);
        String idField = getFieldMap().get(textField).getRight();
        String entryKey = getEntryKey(textField);
        // The id goes first: the name written after it is not empty, so propertyChanged keeps
        // the new id.
        if (entryKey == null) {
            this.getModel().setValue(idField, selectedRow.getPrimaryKeyValue());
            this.getModel().setValue(textField, selectedRow.getName());
        } else {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
            this.getModel().setValue(idField, selectedRow.getPrimaryKeyValue(), rowIndex);
            this.getModel().setValue(textField, selectedRow.getName(), rowIndex);
        }
    }

    /**
     * Clearing a text field also clears its id, so the id never outlives its displayed name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (!getFieldMap().containsKey(key)) {
            return;
        }
        String idField = getFieldMap().get(key).getRight();
        String entryKey = getEntryKey(key);
        for (ChangeData changeData : e.getChangeSet()) {
            if (EmptyUtil.isNoEmpty(changeData.getNewValue())) {
                continue;
            }
            if (entryKey == null) {
                this.getModel().setValue(idField, 0L);
            } else {
                this.getModel().setValue(idField, 0L, changeData.getRowIndex());
            }
        }
    }

    /**
     * 获取文本字段对应的类型值，Null when the type field is empty.
     */
    private String getBaseType(String textField) {
        String typeField = getFieldMap().get(textField).getLeft();
        String entryKey = getEntryKey(textField);
        if (entryKey == null) {
            return (String) this.getModel().getValue(typeField);
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
        return (String) this.getModel().getValue(typeField, rowIndex);
    }

    /**
     * The entry that holds the field, or null for a header field.
     */
    private String getEntryKey(String field) {
        DataEntityPropertyCollection headProperties = this.getModel().getDataEntityType().getProperties();
        if (headProperties.containsKey(field)) {
            return null;
        }
        for (IDataEntityProperty property : headProperties) {
            if (!DynamicObjectCollection.class.equals(property.getPropertyType())) {
                continue;
            }
            DynamicObjectCollection entry = this.getModel().getEntryEntity(property.getName());
            if (entry.getDynamicObjectType().getProperties().containsKey(field)) {
                return property.getName();
            }
        }
        return null;
    }
}
