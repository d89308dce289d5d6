// Stand-in for the host platform: edit control of a date field.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateEdit extends FieldEdit {

    private Date minDate;

    public DateEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
