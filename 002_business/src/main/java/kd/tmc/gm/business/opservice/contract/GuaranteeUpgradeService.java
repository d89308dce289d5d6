/*
 * Runs as an upgrade hook before the SQL scripts execute, backfilling guarantee-org and
 * guaranteed-org child entries from header columns. It works on the apply table and then the
 * contract table, both inside one new transaction. For every bill without a row in
 * t_gm_guarantee_entry, dataUpgrade inserts a single entry built from the bill's guarantor fields
 * and amount. It then does the same for t_gm_guaranteed_entry, using the guaranteed-org fields.
 * getEntryMap tells it which bills already have entries so that they are skipped.
 */
package kd.tmc.gm.business.opservice.contract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(GuaranteeUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try (TXHandle tHandle = TX.requiresNew()) {
            try {
                result.setLog("start upgrade guarantee type and value");
                // Both tables share the transaction, so a failure on the contract table also
                // undoes the entries already inserted for the apply table.
                dataUpgrade("t_gm_guaranteeapply");
                dataUpgrade("t_gm_guarcontract");
                result.setLog("end upgrade guarantee type and value");
            } catch (Exception e) {
                tHandle.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.info(e.getMessage());
                logger.info(result.getErrorInfo());
            }
        }
        return result;
    }


    /**
     * Reads every bill of the given table and inserts one guarantor entry and one guaranteed entry
     * for each bill that lacks them.
     */
    private void dataUpgrade(String tableName) {
        // query the guarantee data of the table
        String billQuerySql = "select fid, fguaranteetype, fguaranteeorgid, fguaranteeorgtext, freguaranteetype, "
                + "fguaranteedorgid, fguaranteedorgtext, famount "
                + "from " + tableName;
        DataSet guaranteeData = DB.queryDataSet("GuaranteeUpgradeService", DBRouteConst.TMC, billQuerySql);
        // An empty table returns before any query for entries or any id generation.
        if (guaranteeData.isEmpty()) {
            return;
        }
        List<Long> existIds = new ArrayList<>();
        Object[] params;
        // collect the ids of the existing bills
        for (Row guaranteeDatum : guaranteeData.copy()) {
            existIds.add(guaranteeDatum.getLong("fid"));
        }
        logger.info("existIds:{}", existIds.stream().map(String::valueOf).collect(Collectors.joining()));
        // fids that already have guarantee org entries
        String querySql = "select fid from t_gm_guarantee_entry where fid in (%s)";
        // Bills whose fid is in this set already have a guarantor entry and are left untouched.
        Set<Long> fidEntrySet = getEntryMap(existIds, querySql);

        String insertSql = "insert into t_gm_guarantee_entry(fid, fentryid, fseq, fguaranteetype, fguaranteeorgid, fguaranteeorgtext, fgratio, fgamount) values (?, ?, ?, ?, ?, ?, ?, ?)";
        // One id is generated per bill still needing an entry; for example, 5 bills with 2 already
        // covered give 3 ids, which the loop below takes in order through i.
        long[] genLongIds = DB.genLongIds("t_gm_guarantee_entry", existIds.size() - fidEntrySet.size());
        int i = 0;
        List<String> upgradeIds = new ArrayList<>();
        // insert the missing guarantee org entries
        for (Row guaranteeDatum : guaranteeData.copy()) {
            if (fidEntrySet.contains(guaranteeDatum.getLong("fid"))) {
                continue;
            }
             // The new entry gets sequence 1, ratio 100 and the bill's whole famount as its
             // amount, so it carries the header guarantor as the only entry.
             params = new Object[]{
                    guaranteeDatum.getLong("fid"), genLongIds[i], 1, guaranteeDatum.getString("fguaranteetype"),
                    guaranteeDatum.getLong("fguaranteeorgid"), guaranteeDatum.getString("fguaranteeorgtext"),
                    100, guaranteeDatum.getBigDecimal("famount")};
            // The fids from both insert passes go into one list, so a bill missing both entries is
            // logged twice.
            upgradeIds.add(guaranteeDatum.getString("fid"));
            DB.execute(DBRouteConst.TMC, insertSql, params);
            i++;
        }
        // fids that already have guaranteed org entries
        querySql = "select fid from t_gm_guaranteed_entry where fid in (%s)";
        // The set is rebuilt against the guaranteed-entry table, because a bill can have one kind
        // of entry without the other.
        fidEntrySet = getEntryMap(existIds, querySql);

        insertSql = "insert into t_gm_guaranteed_entry(fid, fentryid, fseq, freguaranteetype, fguaranteedorgid, fguaranteedorgtext, fgratio, fgamount) values (?, ?, ?, ?, ?, ?, ?, ?)";
        genLongIds = DB.genLongIds("t_gm_guaranteed_entry", existIds.size() - fidEntrySet.size());
        // i restarts at 0 because the new id array is consumed from its first element.
        i = 0;
        // insert the missing guaranteed org entries
        for (Row guaranteedDatum : guaranteeData.copy()) {
            if (fidEntrySet.contains(guaranteedDatum.getLong("fid"))) {
                continue;
            }
            // This pass uses the re-guarantee type and the guaranteed-org columns in place of the
            // guarantor columns, with the same sequence, ratio and amount.
            params = new Object[]{guaranteedDatum.getLong("fid"), genLongIds[i], 1,
                    guaranteedDatum.getString("freguaranteetype"), guaranteedDatum.getLong("fguaranteedorgid"),
                    guaranteedDatum.getString("fguaranteedorgtext"), 100, guaranteedDatum.getBigDecimal("famount")};
            upgradeIds.add(guaranteedDatum.getString("fid"));
            DB.execute(DBRouteConst.TMC, insertSql, params);
            i += 1;
        }
        logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
    }

    /**
     * Queries the fids among the given ids that already have entries.
     */
    private Set<Long> getEntryMap(List<Long> ids, String querySql) {
        // The ids are joined with commas and substituted for the %s in querySql to form the IN
        // list. For example, ids 7 and 9 give "fid in (7,9)".
        StringJoiner sj = new StringJoiner(",");
        ids.forEach(v -> sj.add(v.toString()));
        DataSet entryDataSet = DB.queryDataSet("getEntryMap", DBRouteConst.TMC, String.format(querySql, sj.toString()));
        Set<Long> fidSet = new HashSet<>();
        // With no matching rows the set comes back empty, so every bill is treated as needing an
        // entry.
        if (EmptyUtil.isEmpty(entryDataSet)) {
            return fidSet;
        }
        for (Row row : entryDataSet) {
            fidSet.add(row.getLong("fid"));
        }
        return fidSet;
    }
}
