// Stand-in for the host platform: import log; only the nested type is named by the code.
package kd.bos.entity.plugin;

public class ImportLogger {

    public static class ImportLog {
    }
}
