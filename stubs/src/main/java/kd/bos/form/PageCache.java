// Stand-in for the host platform: page cache kept in a map.
package kd.bos.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    // The project puts null to clear an entry, so a null value removes the key.
    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
