// Stand-in for the host platform: language resources (one language: the given text).
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /** Returns the given text as it is; the args are not applied (callers format it). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
