// Stand-in for the host platform: JSON encoding (Gson).
package kd.bos.ai.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonUtil() {
    }

    public static String encodeToString(Object obj) {
        return GSON.toJson(obj);
    }
}
