// Stand-in for the host platform: field names and row values for creating entry rows in one batch.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String fieldName) {
        fields.add(fieldName);
    }

    public void addRow(Object... values) {
        rows.add(values.clone());
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
