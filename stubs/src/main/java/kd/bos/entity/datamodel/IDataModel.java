// Stand-in for the host platform: the data model behind an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Declares only a subset of the platform's IDataModel, which also has members such as
 * createNewData and getProperty.
 */
public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    Object getValue(String prop);

    Object getValue(String prop, int rowIndex);

    Object getValue(String prop, int rowIndex, int parentRowIndex);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int rowIndex);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);
}
