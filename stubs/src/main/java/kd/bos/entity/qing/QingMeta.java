// Stand-in for the host platform: column and entity description of Qing data.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {

    private final List<Field> columns = new ArrayList<>();
    private final List<EntryEntity> entryEntities = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    public void addEntryEntity(EntryEntity entity) {
        entryEntities.add(entity);
    }

    public List<Field> getColumns() {
        return columns;
    }

    public List<EntryEntity> getEntryEntities() {
        return entryEntities;
    }
}
