// Stand-in for the host platform: column and entity description of Qing data.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {

    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    // Not read back in the stand-in.
    public void addEntryEntity(EntryEntity entity) {
    }

    public List<Field> getColumns() {
        return columns;
    }
}
