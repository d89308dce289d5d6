// Replacement for the framework layer: use and return of credit limits by bills.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * A bill's use of a credit limit is one cfm_credituse row (sourcebillid = the bill): preamount is
 * what the bill pre-occupies, realamt what it occupies once confirmed, returnamt the sum of its
 * returnentry rows (one per returning bill). After each change the limit's avaramt is recomputed
 * as totalamt minus what its uses still occupy. A confirm given the bill's application (applyBill)
 * also returns the application's use on the bill's behalf; the fromSrcBill and flag arguments
 * change nothing here.
 */
public final class CreditLimitServiceHelper {

    private static final String USE = "cfm_credituse";
    private static final String LIMIT = "cfm_creditlimit";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private CreditLimitServiceHelper() {
    }

    public static void autoUseCreditLimit(CreditLimitUseBean useBean) {
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(LIMIT, "id,number",
                new QFilter("number", "=", useBean.getCreditLimitNo()).toArray());
        if (limit == null) {
            throw new KDBizException("Credit limit " + useBean.getCreditLimitNo() + " does not exist.");
        }
        BigDecimal ratio = useBean.getCreditRatio() == null ? HUNDRED : useBean.getCreditRatio();
        BigDecimal amount = share(useBean.getBizAmt(), ratio);
        if (useBean.getMaxAmt() != null && amount.compareTo(useBean.getMaxAmt()) > 0) {
            amount = useBean.getMaxAmt();
        }
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject(USE);
        use.set("creditlimit", limit);
        use.set("sourcebillid", useBean.getPkId());
        use.set("sourcebillentryid", useBean.getPkId());
        use.set("sourcetype", useBean.getEntityName());
        use.set("creditratio", ratio);
        use.set("preamount", amount);
        use.set("realamt", Boolean.TRUE.equals(useBean.getPreOccupy()) ? BigDecimal.ZERO : amount);
        use.set("returnamt", BigDecimal.ZERO);
        use.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{use});
        recomputeLimits(Set.of((Long) limit.getPkValue()));
    }

    /**
     * Makes the bill's use of its credit limit a pre-occupation (isPreUse) or a confirmed use, for
     * the bill's amount; the use is created when the bill has none. Bills without a limit are left.
     */
    public static void confirmCreditLimit(DynamicObject bill, DynamicObject applyBill, boolean isPreUse) {
        DynamicObject limit = bill.getDynamicObject("creditlimit");
        if (limit == null) {
            return;
        }
        Long billId = (Long) bill.getPkValue();
        Set<Long> limitIds = new HashSet<>();
        DynamicObject use = loadUse(billId);
        if (use == null) {
            use = BusinessDataServiceHelper.newDynamicObject(USE);
            use.set("sourcebillid", billId);
            use.set("sourcebillentryid", billId);
            use.set("sourcetype", bill.getDataEntityType().getName());
            use.set("sourcebillno", bill.getString("billno"));
            use.set("creditratio", HUNDRED);
            use.set("returnamt", BigDecimal.ZERO);
            use.set("createtime", new Date());
        } else if (use.getDynamicObject("creditlimit") != null) {
            limitIds.add((Long) use.getDynamicObject("creditlimit").getPkValue());
        }
        BigDecimal ratio = use.getBigDecimal("creditratio") == null ? HUNDRED : use.getBigDecimal("creditratio");
        BigDecimal amount = share(bill.getBigDecimal("amount"), ratio);
        use.set("creditlimit", limit);
        use.set("preamount", amount);
        use.set("realamt", isPreUse ? BigDecimal.ZERO : amount);
        use.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{use});
        limitIds.add((Long) limit.getPkValue());
        recomputeLimits(limitIds);
        if (applyBill != null) {
            // The bill's use takes the place of its application's: the application's is returned.
            returnCreditLimit(bill, applyBill, true, applyBill.getBigDecimal("amount"), billId);
        }
    }

    /** Removes the bill's use of credit limits, so its limits are free again. */
    public static void cancelCreditLimit(DynamicObject bill, DynamicObject applyBill, boolean isPreUse) {
        QFilter[] filters = new QFilter("sourcebillid", "=", bill.getPkValue()).toArray();
        Set<Long> limitIds = new HashSet<>();
        for (DynamicObject use : BusinessDataServiceHelper.load(USE, "id,creditlimit", filters)) {
            if (use.getDynamicObject("creditlimit") != null) {
                limitIds.add((Long) use.getDynamicObject("creditlimit").getPkValue());
            }
        }
        DeleteServiceHelper.delete(USE, filters);
        recomputeLimits(limitIds);
    }

    public static void returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean fromSrcBill,
            BigDecimal amount, Long billId) {
        returnCreditLimit(bill, srcBill, fromSrcBill, amount, billId, true);
    }

    /**
     * Returns amount of srcBill's use (srcBill may be the bill itself), recorded as the return of
     * billId; a second return by the same bill replaces the first. Nothing happens without a use.
     */
    public static void returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean fromSrcBill,
            BigDecimal amount, Long billId, boolean flag) {
        DynamicObject use = loadUse((Long) srcBill.getPkValue());
        if (use == null) {
            return;
        }
        DynamicObjectCollection returns = use.getDynamicObjectCollection("returnentry");
        returns.removeIf(r -> billId.equals(r.getLong("e_returnid")));
        DynamicObject entry = returns.addNew();
        entry.set("e_returnid", billId);
        entry.set("e_returnamt", nz(amount));
        saveReturns(use);
    }

    /** Takes back the return that billId made on srcBill's use. */
    public static void cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean fromSrcBill,
            BigDecimal amount, Long billId) {
        DynamicObject use = loadUse((Long) srcBill.getPkValue());
        if (use == null) {
            return;
        }
        use.getDynamicObjectCollection("returnentry").removeIf(r -> billId.equals(r.getLong("e_returnid")));
        saveReturns(use);
    }

    /** The credit use record of the bill, or null when it has none. */
    public static DynamicObject getCreditUseBill(Long billId, String entityName) {
        DynamicObject[] uses = BusinessDataServiceHelper.load(USE, useFields(), new QFilter[]{
                new QFilter("sourcebillid", "=", billId), new QFilter("sourcetype", "=", entityName)});
        return uses.length == 0 ? null : uses[0];
    }

    private static DynamicObject loadUse(Long billId) {
        DynamicObject[] uses = BusinessDataServiceHelper.load(USE, useFields(),
                new QFilter("sourcebillid", "=", billId).toArray());
        return uses.length == 0 ? null : uses[0];
    }

    private static String useFields() {
        return "id,creditlimit,sourcebillid,sourcebillentryid,sourcetype,sourcebillno,creditratio,preamount,"
                + "realamt,returnamt,amount,billstatus,createtime,modifytime,returnentry.e_returnid,"
                + "returnentry.e_returnamt";
    }

    private static void saveReturns(DynamicObject use) {
        BigDecimal returned = BigDecimal.ZERO;
        for (DynamicObject entry : use.getDynamicObjectCollection("returnentry")) {
            returned = returned.add(nz(entry.getBigDecimal("e_returnamt")));
        }
        use.set("returnamt", returned);
        use.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{use});
        if (use.getDynamicObject("creditlimit") != null) {
            recomputeLimits(Set.of((Long) use.getDynamicObject("creditlimit").getPkValue()));
        }
    }

    // A use occupies its confirmed amount, or its pre-occupied amount before confirmation, less returns.
    private static void recomputeLimits(Set<Long> limitIds) {
        for (Long limitId : limitIds) {
            DynamicObject limit = TmcDataServiceHelper.loadSingle(limitId, LIMIT);
            if (limit == null) {
                continue;
            }
            BigDecimal occupied = BigDecimal.ZERO;
            for (DynamicObject use : BusinessDataServiceHelper.load(USE, "id,preamount,realamt,returnamt",
                    new QFilter("creditlimit", "=", limitId).toArray())) {
                BigDecimal real = nz(use.getBigDecimal("realamt"));
                BigDecimal held = (real.signum() != 0 ? real : nz(use.getBigDecimal("preamount")))
                        .subtract(nz(use.getBigDecimal("returnamt")));
                occupied = occupied.add(held.max(BigDecimal.ZERO));
            }
            limit.set("avaramt", nz(limit.getBigDecimal("totalamt")).subtract(occupied));
            SaveServiceHelper.save(new DynamicObject[]{limit});
        }
    }

    // ratio percent of amount, without trailing zeros (300, not 3E+2).
    private static BigDecimal share(BigDecimal amount, BigDecimal ratio) {
        BigDecimal share = nz(amount).multiply(ratio).divide(HUNDRED, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return share.scale() < 0 ? share.setScale(0) : share;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
