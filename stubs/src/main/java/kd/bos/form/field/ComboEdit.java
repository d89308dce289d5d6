// Stand-in for the host platform: edit control of a combo field.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }

    public void setComboItems(List<ComboItem> items) {
        throw new UnsupportedOperationException("ComboEdit.setComboItems not yet");
    }
}
