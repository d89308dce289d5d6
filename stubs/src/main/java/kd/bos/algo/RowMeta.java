// Stand-in for the host platform: column names and types of a DataSet.
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] dataTypes;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames.length != dataTypes.length) {
            throw new IllegalArgumentException("RowMeta: " + fieldNames.length + " names but "
                    + dataTypes.length + " types");
        }
        this.fieldNames = fieldNames.clone();
        this.dataTypes = dataTypes.clone();
    }

    // Copies: callers edit the returned array in place and use it as a select list.
    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public DataType[] getDataTypes() {
        return dataTypes.clone();
    }

    public Field[] getFields() {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i]);
        }
        return fields;
    }
}
