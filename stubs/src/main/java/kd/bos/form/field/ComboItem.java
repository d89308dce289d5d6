// Stand-in for the host platform: one item of a combo field (the stand-in only counts them).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    public ComboItem(LocaleString caption, String value) {
    }
}
