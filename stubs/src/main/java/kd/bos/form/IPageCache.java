// Stand-in for the host platform: per-page string cache of a form.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    Map<String, String> getAll();

    void remove(String key);
}
