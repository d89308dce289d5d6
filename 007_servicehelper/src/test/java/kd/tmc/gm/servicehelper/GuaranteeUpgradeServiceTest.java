/*
 * Tests the guarantee upgrade service, which gives contract and application bills a guarantor row
 * and a guaranteed row built from their header fields when they lack one. Bills are written as raw
 * rows through DB on the TMC route, and the service is fetched by name and run. The entry tables
 * are then read back as space-joined strings. The second test checks that a failure is reported on
 * the result and that rows written before it are undone.
 */
package kd.tmc.gm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.host.DataStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;

class GuaranteeUpgradeServiceTest {

    /**
     * Insert for a guarantor entry row; fid links it to its bill, and fgratio and fgamount hold
     * the ratio and amount.
     */
    private static final String GUARANTOR_ROW = "insert into t_gm_guarantee_entry(fid, fentryid, fseq, fguaranteetype, "
            + "fguaranteeorgid, fguaranteeorgtext, fgratio, fgamount) values (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String GUARANTEED_ROW = "insert into t_gm_guaranteed_entry(fid, fentryid, fseq, "
            + "freguaranteetype, fguaranteedorgid, fguaranteedorgtext, fgratio, fgamount) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?)";

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void billsLackingPartyRowsGetOneFromTheirHeader() {
        // Bill 1 is a contract and bill 2 an application; each header carries guarantor,
        // guaranteed party and amount.
        bill("t_gm_guarcontract", 1L, "bos_org", 11L, "Org A", "bd_bizpartner", 21L, "Partner B", "1000.5");
        bill("t_gm_guaranteeapply", 2L, "tmc_bank", 12L, "Bank C", "bos_org", 22L, "Org D", "300");
        // Bill 1 already has a guarantor row and bill 2 a guaranteed row.
        DB.execute(DBRouteConst.TMC, GUARANTOR_ROW,
                new Object[]{1L, 101L, 1, "bos_org", 31L, "Kept A", 40, new BigDecimal("400")});
        DB.execute(DBRouteConst.TMC, GUARANTEED_ROW,
                new Object[]{2L, 102L, 1, "bos_org", 32L, "Kept D", 60, new BigDecimal("180")});

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        assertNull(result.getErrorInfo());
        // Bill 1 keeps its existing row, and bill 2 gets one from its header at seq 1, ratio 100
        // and the full amount 300. Likewise bill 1 gains a guaranteed row at ratio 100 and amount
        // 1000.5.
        assertEquals(List.of("1 1 bos_org 31 Kept A 40 400", "2 1 tmc_bank 12 Bank C 100 300"),
                rows("select fid, fseq, fguaranteetype, fguaranteeorgid, fguaranteeorgtext, fgratio, fgamount "
                        + "from t_gm_guarantee_entry order by fid"));
        assertEquals(List.of("1 1 bd_bizpartner 21 Partner B 100 1000.5", "2 1 bos_org 32 Kept D 60 180"),
                rows("select fid, fseq, freguaranteetype, fguaranteedorgid, fguaranteedorgtext, fgratio, fgamount "
                        + "from t_gm_guaranteed_entry order by fid"));
    }

    @Test
    void aFailureIsRecordedOnTheResult() {
        bill("t_gm_guaranteeapply", 2L, "tmc_bank", 12L, "Bank C", "bos_org", 22L, "Org D", "300");
        // Dropping the contract table makes the upgrade fail after the apply table has been
        // handled.
        DB.execute(DBRouteConst.TMC, "drop table t_gm_guarcontract", null);

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_gm_guarcontract"), result.getErrorInfo());
        // The apply table came first; its rows are rolled back with the failed upgrade.
        assertEquals(List.of(), rows("select fid, fguaranteetype from t_gm_guarantee_entry"));
    }

    private static UpgradeResult upgrade() {
        // Fetches the service by its registered name and runs its pre-SQL step.
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService("GuaranteeUpgradeService");
        return service.beforeExecuteSqlWithResult("1.0", "1", "tmc", "gm_upgrade.sql");
    }

    private static void bill(String table, long id, String type, long org, String orgText, String reType,
            long guaranteedOrg, String guaranteedText, String amount) {
        // Writes a bill header holding guarantor type, id and text, guaranteed type, id and text,
        // and the amount.
        DB.execute(DBRouteConst.TMC, "insert into " + table + "(fid, fguaranteetype, fguaranteeorgid, "
                + "fguaranteeorgtext, freguaranteetype, fguaranteedorgid, fguaranteedorgtext, famount) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, type, org, orgText, reType, guaranteedOrg, guaranteedText, new BigDecimal(amount)});
    }

    // Each row as its values joined by spaces.
    private static List<String> rows(String sql) {
        // Each value is read as a string, in the query's column order.
        List<String> rows = new ArrayList<>();
        DataSet result = DB.queryDataSet("test", DBRouteConst.TMC, sql);
        for (Row row : result) {
            List<String> values = new ArrayList<>();
            for (String field : result.getRowMeta().getFieldNames()) {
                values.add(row.getString(field));
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }
}
