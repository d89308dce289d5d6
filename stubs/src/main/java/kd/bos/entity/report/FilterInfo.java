// Stand-in for the host platform: the values of a report's filter form.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    // Host side: a later item with the same name replaces the earlier one.
    public void addFilterItem(String propName, Object value) {
        filterItems.removeIf(item -> item.getPropName().equals(propName));
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    // null when the filter form has no such field.
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }
}
