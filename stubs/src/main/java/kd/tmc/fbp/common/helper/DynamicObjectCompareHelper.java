// Replacement for the framework layer: field-by-field comparison of data objects.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectCompareHelper {

    private DynamicObjectCompareHelper() {
    }

    public static Map<String, Object> dynamicObj2Map(DynamicObject obj, boolean flag) {
        throw new UnsupportedOperationException("DynamicObjectCompareHelper.dynamicObj2Map not yet");
    }

    /** Keys whose values differ, each with [left value, right value]; the map is mutable. */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> left, Map<String, Object> right) {
        throw new UnsupportedOperationException("DynamicObjectCompareHelper.entriesDiffering not yet");
    }
}
