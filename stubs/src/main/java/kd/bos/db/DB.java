// Stand-in for the host platform: raw SQL access and id generation.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.host.HostDatabase;

public class DB {

    // The one id counter of the run (also behind DBServiceHelper.genGlobalLongId).
    // Starts high so generated ids do not meet the small ids tests give their own data.
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    private DB() {
    }

    // One H2 database serves every route.
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return HostDatabase.query(sql);
    }

    /** Runs the statement with its ? parameters; returns the count of rows changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return HostDatabase.execute(sql, params);
    }

    /** Host entry: empties the database (every table as the schema creates it). */
    public static void reset() {
        HostDatabase.reset();
    }

    /** A new id; ids are unique across all tables. */
    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("DB.genLongIds: negative count " + count);
        }
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.incrementAndGet();
        }
        return ids;
    }
}
