// Stand-in for the host platform: global ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    /** From the one id counter behind DB.genLongId; the table name there does not matter. */
    public static long genGlobalLongId() {
        return DB.genLongId(null);
    }
}
