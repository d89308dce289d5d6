// Stand-in for the host platform: one row of a MemoryDataSet.
package kd.bos.algo;

import java.math.BigDecimal;

final class MemoryRow implements Row {

    private final MemoryDataSet set;
    private final Object[] values;

    MemoryRow(MemoryDataSet set, Object[] values) {
        this.set = set;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[set.position(field)];
    }

    @Override
    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public Long getLong(String field) {
        Object value = get(field);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return new BigDecimal(value.toString().trim()).longValueExact();
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
