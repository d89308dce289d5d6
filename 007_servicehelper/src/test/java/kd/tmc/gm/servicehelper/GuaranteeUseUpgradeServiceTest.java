/*
 * Checks that the service registered as GuaranteeUseUpgradeService fills the debtor org column of
 * guarantee-use rows from their source bills when its before-SQL step runs. The test saves an org,
 * a loan contract, a loan bill, and a test_loanbill whose borrower is a second org. It then
 * inserts six use rows straight into t_gm_guaranteeuse on the TMC route, runs the step and reads
 * fid to fgdebtorg back into a map. Rows tied to a saved bill expect that bill's debtor org. A row
 * with no bill type keeps its preset value, and a row pointing at a missing bill stays null.
 */
package kd.tmc.gm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.DataStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;

class GuaranteeUseUpgradeServiceTest {

    private static final String INSERT = "insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid, fgdebtorg) values (?, ?, ?, ?)";

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void usesGetTheDebtorOrgOfTheirSourceBill() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "Borrower");
        // The returned object replaces the new one, and the assertions read the org's key from it.
        org = SaveServiceHelper.save(new DynamicObject[]{org})[0];
        DynamicObject loan = BusinessDataServiceHelper.newDynamicObject("cfm_loancontractbill");
        loan.set("org", org);
        long loanId = (Long) SaveServiceHelper.save(new DynamicObject[]{loan})[0].getPkValue();
        DynamicObject loanBill = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        loanBill.set("org", org);
        long loanBillId = (Long) SaveServiceHelper.save(new DynamicObject[]{loanBill})[0].getPkValue();
        // A source entity whose metadata names another debtor property than "org".
        DynamicObject borrower = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // Unlike the org, the borrower is not replaced by the returned object; the last assertion
        // reads its key from this same instance.
        SaveServiceHelper.save(new DynamicObject[]{borrower});
        DynamicObject otherLoan = BusinessDataServiceHelper.newDynamicObject("test_loanbill");
        otherLoan.set("org", org);
        otherLoan.set("borrower", borrower);
        long otherLoanId = (Long) SaveServiceHelper.save(new DynamicObject[]{otherLoan})[0].getPkValue();

        // Values are fid, source bill type, source bill id and preset debtor org; only row 3
        // starts with a debtor org (7), and it has no bill type.
        DB.execute(DBRouteConst.TMC, INSERT, new Object[]{1L, "cfm_loancontractbill", loanId, null});
        // Row 2 names ifm_loancontractbill but carries the id of the cfm contract saved above, and
        // still expects that contract's org.
        DB.execute(DBRouteConst.TMC, INSERT, new Object[]{2L, "ifm_loancontractbill", loanId, null});
        DB.execute(DBRouteConst.TMC, INSERT, new Object[]{3L, null, loanId, 7L});
        DB.execute(DBRouteConst.TMC, INSERT, new Object[]{4L, "cfm_loancontractbill", 404L, null});
        DB.execute(DBRouteConst.TMC, INSERT, new Object[]{5L, "test_loanbill", otherLoanId, null});
        DB.execute(DBRouteConst.TMC, INSERT, new Object[]{6L, "cfm_loanbill", loanBillId, null});

        IUpgradeService service = (IUpgradeService) ServiceFactory.getService("GuaranteeUseUpgradeService");
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "tmc", "gm.sql");

        // The service's error info is the failure message, so a failed upgrade reports its reason.
        assertTrue(result.isSuccess(), result.getErrorInfo());
        Map<Long, Long> debtOrgs = new HashMap<>();
        DataSet rows = DB.queryDataSet("test", DBRouteConst.TMC, "select fid, fgdebtorg from t_gm_guaranteeuse");
        for (Row row : rows) {
            // The null check on row 4 needs an SQL null to come back from getLong as null rather
            // than zero.
            debtOrgs.put(row.getLong("fid"), row.getLong("fgdebtorg"));
        }
        long orgId = (Long) org.getPkValue();
        assertEquals(orgId, debtOrgs.get(1L));
        assertEquals(orgId, debtOrgs.get(2L));
        assertEquals(orgId, debtOrgs.get(6L));
        assertEquals(7L, debtOrgs.get(3L));
        assertNull(debtOrgs.get(4L));
        assertEquals(borrower.getPkValue(), debtOrgs.get(5L));
    }
}
