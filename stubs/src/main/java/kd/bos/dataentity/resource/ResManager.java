// Stand-in for the host platform: language resources (one language: the given text).
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /** Returns the given text, with the args filled in where the caller gives any. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
