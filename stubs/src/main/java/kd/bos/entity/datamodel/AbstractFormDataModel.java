// Stand-in for the host platform: base of the host's form data model.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    // Between beginInit and endInit values are set without firing change events.
    public abstract void beginInit();

    public abstract void endInit();

    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter rows);
}
