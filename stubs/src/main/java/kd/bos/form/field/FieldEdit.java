// Stand-in for the host platform: edit control bound to a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private final IDataEntityProperty property;
    private LocaleString caption;
    private boolean mustInput;

    public FieldEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    // The state is kept on the view, per row, like IFormView.setEnable with a row index.
    public void setEnable(String key, boolean enable, int rowIndex) {
        getView().setEnable(enable, rowIndex, getKey());
    }
}
