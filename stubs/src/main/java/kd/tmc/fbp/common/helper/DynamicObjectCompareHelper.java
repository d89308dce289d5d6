// Replacement for the framework layer: field-by-field comparison of data objects.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.DataStore;

public final class DynamicObjectCompareHelper {

    private DynamicObjectCompareHelper() {
    }

    /**
     * Name -> value of every property of the object's type and every value it holds. References
     * stay objects; entries become lists of row maps when withEntries, else they are left out.
     */
    public static Map<String, Object> dynamicObj2Map(DynamicObject obj, boolean withEntries) {
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            names.add(property.getName());
        }
        names.addAll(obj.getValueNames());
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : names) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection rows) {
                if (withEntries) {
                    List<Map<String, Object>> rowMaps = new ArrayList<>(rows.size());
                    for (DynamicObject row : rows) {
                        rowMaps.add(dynamicObj2Map(row, true));
                    }
                    map.put(name, rowMaps);
                }
            } else {
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * Keys on both sides whose values differ, each with [left value, right value]; the map is
     * mutable. Numbers compare by value, references by entity and id; a key on one side only is
     * not compared.
     */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> left, Map<String, Object> right) {
        Map<String, List<Object>> diffs = new LinkedHashMap<>();
        for (String key : left.keySet()) {
            Object l = left.get(key);
            Object r = right.get(key);
            if (right.containsKey(key) && !DataStore.sameValue(l, r)) {
                diffs.put(key, new ArrayList<>(Arrays.asList(l, r)));
            }
        }
        return diffs;
    }
}
