// Stand-in for the host platform: edit control bound to a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private final IDataEntityProperty property;
    private LocaleString caption;

    public FieldEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setEnable(String key, boolean enable, int rowIndex) {
        throw new UnsupportedOperationException("FieldEdit.setEnable not yet");
    }
}
