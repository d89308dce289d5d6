/*
 * Keeps guarantee-use records in step with source business bills and the bills that return against
 * them. Saving replaces all records of a source bill and sets the debt amount from the business
 * amount and a percentage ratio. Returning and cancelling a return add or remove return entries
 * keyed by return bill id, then recompute the remaining balance from every entry left. Cancelling
 * a use deletes records by source bill id. Matching between calls rests entirely on gsrcbillid and
 * e_returnbillid.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DebtRegisterUseHelper {

    /**
     * Fields loaded for the return flows, including every return_entry sub-field, so the balance
     * is recomputed over existing entries and not just the new one.
     */
    private static String[] gcProps = new String[]{
            "gcomment", "gcontract", "gamount", "gcontract.amount",
            "gcontract.currency", "gratio",
            "gsrcbillid", "gsrcbilltype",
            "gsrcbillbizamount", "gexchrate",
            "gdebtamount", "gdebtbalance",
            "return_entry","return_entry.e_returnamount","return_entry.e_returnbillid","return_entry.e_returnbilltype"
    };

    // 占用登记
    public static void saveGuaranteeUse(List<GuaranteeUseBean> gUseBeanList) {
        List<DynamicObject> gUseDOList = new ArrayList<>(gUseBeanList.size());
        List<Long> srcBillIds = new ArrayList<>(gUseBeanList.size());
        for (GuaranteeUseBean guse : gUseBeanList) {
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            newDO.set("gcontract", guse.getgContractId());
            newDO.set("gratio", guse.getgRatio());
            newDO.set("gcomment", guse.getComment());
            newDO.set("gamount", guse.getgAmount());
            newDO.set("gexchrate", guse.getExchrate());
            newDO.set("gsrcbillbizamount", guse.getBizAmount());
            // The ratio is a percentage: a business amount of 50000 at ratio 20 gives 50000 × 20 /
            // 100 = 10000. The balance starts equal to the debt amount because no returns exist
            // yet.
            BigDecimal debtAmt = guse.getBizAmount().multiply(guse.getgRatio()).divide(Constants.ONE_HUNDRED);
            newDO.set("gdebtamount", debtAmt);
            newDO.set("gdebtbalance", debtAmt);

            newDO.set("gdebtorg", guse.getDebtOrgId());
            newDO.set("gdebtcurrency", guse.getDebtCurrencyId());
            newDO.set("gdebtstartdate", guse.getDebtStartDate());
            newDO.set("gdebtenddate", guse.getDebtEndDate());

            newDO.set("gcparty", guse.getCparty());
            newDO.set("gsrcbillid", guse.getSrcBillId());
            newDO.set("gsrcbillno", guse.getSrcBillNo());
            newDO.set("gsrcbilltype", guse.getSrcBillType());
            // New records are created already in audited status.
            newDO.set("billstatus", BillStatusEnum.AUDIT.getValue());
            gUseDOList.add(newDO);
            srcBillIds.add(guse.getSrcBillId());
        }
        // 按原始单据删除使用登记数据
        if (EmptyUtil.isNoEmpty(srcBillIds)) {
            DeleteServiceHelper.delete("gm_guaranteeuse",
                    new QFilter[]{new QFilter("gsrcbillid", QCP.in, srcBillIds)});
        }
        // With an empty input list, neither the delete nor the save runs.
        if (EmptyUtil.isNoEmpty(gUseDOList))
            SaveServiceHelper.save(gUseDOList.toArray(new DynamicObject[0]));
    }

    // 归还
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        if (EmptyUtil.isEmpty(returns))
            return;
        List<Long> srcIdSet = new ArrayList<>(returns.size());
        for (GuaranteeUseReturnBean ret : returns) {
            srcIdSet.add(ret.getBizBillId());
        }
        QFilter idFilter = new QFilter("gsrcbillid", QCP.in, srcIdSet);
        // Loads every record for the returned source bills in one query.
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", gcProps), new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcUseBills))
            return;
        // 构建源单-保证金使用DO映射
        Map<Long, List<DynamicObject>> idToDOMap = new HashMap<>(16);
        for (DynamicObject gcUse : gcUseBills) {
            Long srcBizBillId = gcUse.getLong("gsrcbillid");
            List<DynamicObject> gcUseList = idToDOMap.get(srcBizBillId);
            if (gcUseList == null) {
                gcUseList = new ArrayList<>();
                idToDOMap.put(srcBizBillId, gcUseList);
            }
            gcUseList.add(gcUse);
        }
        // 处理归还
        for (GuaranteeUseReturnBean ret : returns) {
            Long bizId = ret.getBizBillId();
            String billType = ret.getReturnBillType();
            Long returnBillId = ret.getReturnBillId();
            List<DynamicObject> gcUseList = idToDOMap.get(bizId);
            // A return whose source bill has no guarantee-use record is skipped silently.
            if (gcUseList == null)
                continue;
            // Every record of the source bill receives the same return amount.
            for (DynamicObject gcUse : gcUseList) {
                // 先删除
                DynamicObjectCollection returnDC = gcUse.getDynamicObjectCollection("return_entry");
                // 删除指定归还单据分录
                Iterator<DynamicObject> retEntryIt = returnDC.iterator();
                // Removes any entry already recorded for this return bill before adding the new
                // one. Repeating a return therefore replaces its amount instead of counting it
                // twice.
                while(retEntryIt.hasNext()) {
                    if (returnBillId.equals(retEntryIt.next().getLong("e_returnbillid")))
                        retEntryIt.remove();
                }
                // 新增归还分录
                DynamicObject newRet = returnDC.addNew();
                newRet.set("e_returnamount", ret.getReturnAmount());
                newRet.set("e_returnbillid", returnBillId);
                newRet.set("e_returnbilltype", billType);
                // 更新余额
                BigDecimal totalRet = BigDecimal.ZERO;
                for (DynamicObject retEntry : returnDC) {
                    totalRet = totalRet.add(retEntry.getBigDecimal("e_returnamount"));
                }
                BigDecimal balanceDebt = gcUse.getBigDecimal("gdebtamount").subtract(totalRet);
                gcUse.set("gdebtbalance", balanceDebt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : balanceDebt);
            }
        }

        // Saves every loaded record, including those no return touched.
        SaveServiceHelper.save(gcUseBills);
    }

    // 删除使用
    public static void cancelGuaranteeUse(List<Long> bizIdSet) {
        // The query only checks that matching records exist; the delete then uses the same filter.
        QFilter idFilter = new QFilter("gsrcbillid", QCP.in, bizIdSet);
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse",
                "gcontract, billstatus", new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcUseBills))
            return;
        DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter[]{idFilter});
    }

    // 取消归还
    public static void cancelReturnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        List<Long> returnBillIdSet = new ArrayList<>(returns.size());
        for (GuaranteeUseReturnBean ret : returns) {
            returnBillIdSet.add(ret.getReturnBillId());
        }
        // Filtering on the entry field selects header records that have at least one entry for any
        // of these return bills.
        QFilter returnFilter = new QFilter("return_entry.e_returnbillid", QCP.in, returnBillIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", gcProps), new QFilter[]{returnFilter});
        if (EmptyUtil.isEmpty(gcUseBills))
            return;

        for (DynamicObject gcUse : gcUseBills) {
            DynamicObjectCollection returnDC = gcUse.getDynamicObjectCollection("return_entry");
            Iterator<DynamicObject> iter = returnDC.iterator();
            // Drops every entry belonging to any return bill in the list, on each matched record.
            while (iter.hasNext()) {
                if (returnBillIdSet.contains(iter.next().getLong("e_returnbillid")))
                    iter.remove();
            }
            // 更新余额
            BigDecimal totalRet = BigDecimal.ZERO;
            for (DynamicObject retEntry : returnDC) {
                totalRet = totalRet.add(retEntry.getBigDecimal("e_returnamount"));
            }
            BigDecimal balanceDebt = gcUse.getBigDecimal("gdebtamount").subtract(totalRet);
            gcUse.set("gdebtbalance", balanceDebt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : balanceDebt);
        }

        // Persists the entry removals and the new balances together.
        SaveServiceHelper.save(gcUseBills);
    }
}
