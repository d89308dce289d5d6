// Stand-in for the host platform: edit control of a decimal field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalEdit extends FieldEdit {

    public DecimalEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
