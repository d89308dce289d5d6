/*
 * Keeps guarantee contract bills consistent with their related data. It drops the entry
 * collections that the selected guarantee way does not use. It writes mortgage and pledge amounts
 * from contract entries back to pledge-object bills. It totals open exposure from audited
 * guarantee-use bills and copies the first guarantor and guaranteed rows into header fields. The
 * write-back runs pledgebillWriteBack, then writeBackPledgeBill (load, status checks, mutex lock),
 * then handlePledgeBill (adjust values, dates and status, then save). The lock is held only around
 * that last step.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeWayEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;

/**
 * <p>
 *    担保合同帮助类
 * </p>
 */
public class GuaranteeContractHelper {

    /**
     * Operation key for both MutexServiceHelper.request and release on pledge bills; both calls
     * must pass the same value, or the release does not free the lock that was taken.
     */
    public static final String OPERNAME = "plege";

    /**
     * Fixed-size list from Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> CONTRACT_ENTRY_NAMES = Arrays.asList("entry_guaranteeorg","entry_guaranteedorg","ensureentity","ensureamtentity","morentity","pletgageentity");

    public static final List<String> CHANGEFIELDS = Arrays.asList("guarantee","creditortype", "creditor", "creditortext", "amount","dutyamount", "currency", "guaranteeamount", "begindate", "enddate", "guaranteeway", "guaranteelimit", "isneedreg", "description");

    /**
     *  如果没有选择担保方式为:连带责任保证,删除"保证人分录"
     *  如果没有选择提供担保的方式为：保证金,删除"保证金与担保金额分录"
     *  如果没有选择担保方式为：抵押，删除"抵押分录"
     *  如果没有选择担保方式为：质押，删除"质押分录"
     */
    public static void handleEntryByWay(DynamicObject info) {
        // The way is matched with contains, so one string can carry several way values and each
        // entry is kept if its value appears anywhere in it. The field must be non-null here.
        String guaWay = info.getString("guaranteeway");
        if (!guaWay.contains(GuaranteeWayEnum.ENSURE.getValue())){
            deleteEntry(info,"ensureentity");
        }
        if (!guaWay.contains(GuaranteeWayEnum.ENSUAMT.getValue())){
            deleteEntry(info,"ensureamtentity");
        }
        if (!guaWay.contains(GuaranteeWayEnum.MORTGAGE.getValue())){
            deleteEntry(info,"morentity");
        }
        if (!guaWay.contains(GuaranteeWayEnum.PLEDGE.getValue())){
            deleteEntry(info,"pletgageentity");
        }
    }

    /**
     * Nulls the whole collection property, and only when it has rows; an empty collection is left
     * as it is.
     */
    private static void deleteEntry(DynamicObject info,String entity) {
        DynamicObjectCollection entitys = info.getDynamicObjectCollection(entity);
        if (entitys.size() > 0) {
            info.set(entity, null);
        }
    }

    /**
     *  担保合同抵质押分录的抵质押信息，回写到抵质押物单据
     */
    public static void  pledgebillWriteBack(DynamicObject contractBill,boolean isCancel){
        // 抵押
        DynamicObjectCollection morEntity = contractBill.getDynamicObjectCollection("morentity");
        // 质押
        DynamicObjectCollection pleEntity = contractBill.getDynamicObjectCollection("pletgageentity");
        // Rows are handled one by one, and each loads, locks and saves its own pledge bill. An
        // exception on a later row stops the loop after earlier rows were already saved. Each
        // row's pledge reference must be non-null.
        morEntity.forEach(m -> {
            writeBackPledgeBill(m.getDynamicObject("m_pleg").getLong("id"),m.getBigDecimal("m_amount"), isCancel,contractBill.getDate("begindate"),contractBill.getDate("enddate"));
        });
        pleEntity.forEach(m -> {
            writeBackPledgeBill(m.getDynamicObject("p_pleg").getLong("id"),m.getBigDecimal("p_amount"), isCancel,contractBill.getDate("begindate"),contractBill.getDate("enddate"));
        });
        // The cm_/cp_ collections are written back exactly like the mortgage and pledge entries
        // above, using the contract's same begin and end dates.
        DynamicObjectCollection cmorEntity = contractBill.getDynamicObjectCollection("cmorentity");
        DynamicObjectCollection cpleEntity = contractBill.getDynamicObjectCollection("cpletgageentity");
        cmorEntity.forEach(m -> {
            writeBackPledgeBill(m.getDynamicObject("cm_pleg").getLong("id"),m.getBigDecimal("cm_amount"), isCancel,contractBill.getDate("begindate"),contractBill.getDate("enddate"));
        });
        cpleEntity.forEach(m -> {
            writeBackPledgeBill(m.getDynamicObject("cp_pleg").getLong("id"),m.getBigDecimal("cp_amount"), isCancel,contractBill.getDate("begindate"),contractBill.getDate("enddate"));
        });
    }

    private static void writeBackPledgeBill(Long billId,BigDecimal pleAmt,boolean isCancel,Date beginDate,Date endDate){
        // Loads only the selector fields, so every field read or set in handlePledgeBill must be
        // listed in getPledgeBillSelector.
        DynamicObject[] pledgeBills = TmcDataServiceHelper.load("gm_pledgebill", String.join(",",getPledgeBillSelector()),new QFilter[]{new QFilter("id", "=", billId)});
        if (EmptyUtil.isEmpty(pledgeBills)) {
            throw new KDBizException(ResManager.loadKDString("抵质押物单据不存在.","GuaranteeContractHelper_0","tmc-gm-common",new Object[0]));
        }
        DynamicObject pledgeBill = pledgeBills[0];
        String bizStatus = pledgeBill.getString("pledgestatus");
        String billStatus = pledgeBill.getString("billstatus");
        // A cancelled pledge object is rejected before the audit status is checked, so it gets the
        // cancellation message even if it is unaudited.
        if(PledgeStatusEnum.CACELPLEDGE.getValue().equals(bizStatus)) {
            throw new KDBizException(ResManager.loadKDString("抵质押物已被注销。","GuaranteeContractHelper_1","tmc-gm-common",new Object[0]));
        }
        if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("抵质押物单据状态非已审核。","GuaranteeContractHelper_2","tmc-gm-common",new Object[0]));
        }

        // The lock is keyed on bill id, entity and OPERNAME; if another operation holds it, the
        // call fails at once with the bill number rather than waiting.
        boolean isGetLock = MutexServiceHelper.request(pledgeBill.getString("id"), "gm_pledgebill", OPERNAME);
        if (!isGetLock) {
            throw new KDBizException(String.format(ResManager.loadKDString("抵质押物%s正在被更新, 请稍后重试。", "GuaranteeContractHelper_4", "tmc-gm-common", new Object[0]), pledgeBill.getString("billno")));
        }
        try{
            handlePledgeBill(pledgeBill,pleAmt,isCancel,beginDate,endDate);
        }finally {
            MutexServiceHelper.release(pledgeBill.getString("id"),"gm_pledgebill",OPERNAME);
        }
    }

    /**
     * Returns the messages and throws nothing; an empty list means valid. Both checks run on their
     * own, e.g. pledgeValue 0 and pleAmt 50 yields two messages.
     */
    public static List<String> checkPleValue(BigDecimal pledgeValue,BigDecimal pleAmt,String billNo){
        List<String> errorList = new ArrayList<>();
        if (pledgeValue.compareTo(BigDecimal.ZERO) <= 0){
            errorList.add(ResManager.loadKDString("抵质押物无可抵押价值。","GuaranteeContractHelper_3","tmc-gm-common",new Object[0]));
        }
        if (pleAmt.compareTo(pledgeValue) > 0){
            errorList.add(String.format(ResManager.loadKDString("抵质押物%s的可抵押价值小于当前抵押价值。","GuaranteeContractHelper_5","tmc-gm-common",new Object[0]),billNo));
        }
        return  errorList;
    }

    private static void handlePledgeBill(DynamicObject pledgeBill,BigDecimal pleAmt,boolean isCancel,Date beginDate,Date endDate){
        BigDecimal currentVal = pledgeBill.getBigDecimal("currentappraisedvalue");
        BigDecimal totalPledgeValue = pledgeBill.getBigDecimal("totalpledgevalue");
        BigDecimal pleValue = pledgeBill.getBigDecimal("pledgevalue");
        // On cancel the amount given back cannot exceed the accumulated total, so the total never
        // goes negative; pledging has no matching check here.
        if (isCancel && totalPledgeValue.compareTo(pleAmt) < 0){
            throw new KDBizException(String.format(ResManager.loadKDString("抵质押物%s的累计抵押价值小于当前撤销担保抵押价值。","GuaranteeContractHelper_6","tmc-gm-common",new Object[0]),pledgeBill.getString("billno")));
        }
        // Total and available value move in opposite directions. Example: total 300, available
        // 700, appraised 1000. Pledging 200 gives total 500, available 500, rate 500*100/1000 =
        // 50. Cancelling 200 from there restores 300 and 700, rate 30.
        pledgeBill.set("totalpledgevalue",totalPledgeValue.add(isCancel ? pleAmt.negate():pleAmt));
        pledgeBill.set("pledgevalue",pleValue.add(isCancel ? pleAmt:pleAmt.negate()));
        // Uses the total just set. The rate is a whole percent rounded up, e.g. 333*100/1000 =
        // 33.3 gives 34. currentappraisedvalue must be non-zero, or divide throws
        // ArithmeticException.
        pledgeBill.set("pledgerate",pledgeBill.getBigDecimal("totalpledgevalue").multiply(Constants.ONE_HUNDRED).divide(currentVal,0, RoundingMode.UP));

        Date pleEndDate = pledgeBill.getDate("enddate");
        Date pleBeginDate = pledgeBill.getDate("begindate");
        // On pledge only, the bill's period is widened to cover the contract: a later contract end
        // or an earlier contract begin replaces the stored date, and a missing stored date takes
        // the contract's. Cancelling never narrows the period.
        if (!isCancel && (pleEndDate == null || (endDate != null &&  pleEndDate.before(endDate)))){
            pledgeBill.set("enddate",endDate);
        }
        if (!isCancel && (pleBeginDate == null || (beginDate != null && beginDate.before(pleBeginDate)))){
            pledgeBill.set("begindate",beginDate);
        }
        BigDecimal totalPlegVal = pledgeBill.getBigDecimal("totalpledgevalue");
        // Status follows the new total: PLEDGING while it is above zero, RELEASEPLEDGE once it
        // reaches zero.
        pledgeBill.set("pledgestatus",totalPlegVal.compareTo(BigDecimal.ZERO) > 0 ?  PledgeStatusEnum.PLEDGING.getValue():PledgeStatusEnum.RELEASEPLEDGE.getValue());
        // Saved while the lock from writeBackPledgeBill is still held.
        SaveServiceHelper.save(new DynamicObject[]{pledgeBill});
    }

    private static Set<String> getPledgeBillSelector(){
        Set<String> sel = new HashSet<>(16);
        sel.add("id");
        sel.add("pledgestatus");
        sel.add("billstatus");
        sel.add("billno");
        sel.add("pledgevalue");
        sel.add("currentappraisedvalue");
        sel.add("totalpledgevalue");
        sel.add("pledgerate");
        sel.add("enddate");
        sel.add("begindate");
        return sel;
    }

    /**
     * 获取担保合同的担保的敞口金额
     *
     * @param contractId 担保合同id
     * @return 敞口金额
     */
    public static BigDecimal getContractDutyAmt(Long contractId) {
        // Sums gdebtbalance * gexchrate over the contract's use bills with billstatus "C".
        // Example: balances 100 at rate 7 and 50 at rate 1 give 750. No bills gives zero.
        QFilter gcFilter = new QFilter("gcontract.id", "=", contractId);
        gcFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",","gdebtbalance", "gexchrate"), new QFilter[]{gcFilter});
        BigDecimal totalDutyAmt = BigDecimal.ZERO;
        for (DynamicObject gcUse : gcUseBills) {
            BigDecimal balance = gcUse.getBigDecimal("gdebtbalance");
            balance = balance.multiply(gcUse.getBigDecimal("gexchrate"));
            totalDutyAmt = totalDutyAmt.add(balance);
        }
        return totalDutyAmt;
    }

    /**
     * 获取担保合同的担保的敞口金额
     * 排除授信额度的担保的敞口金额
     * @param contractId 担保合同id
     * @return 敞口金额
     */
    public static BigDecimal getContractDutyAmtExcludeCreditLimit(Long contractId) {
        QFilter gcFilter = new QFilter("gcontract.id", "=", contractId);
        gcFilter.and(new QFilter("billstatus", "=", "C"));
        // Same sum, but use bills whose source type is cfm_creditlimit are left out.
        gcFilter.and(new QFilter("gsrcbilltype", "!=", "cfm_creditlimit"));
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",","gdebtbalance", "gexchrate"), new QFilter[]{gcFilter});
        BigDecimal totalDutyAmt = BigDecimal.ZERO;
        for (DynamicObject gcUse : gcUseBills) {
            BigDecimal balance = gcUse.getBigDecimal("gdebtbalance");
            balance = balance.multiply(gcUse.getBigDecimal("gexchrate"));
            totalDutyAmt = totalDutyAmt.add(balance);
        }
        return totalDutyAmt;
    }

    /**
     * 加载保函并生成其担保使用信息
     */
    public static DynamicObject getLetterOfGua(Long id){
        // genContractUseInfo runs on the loaded bill before it is returned, so the caller gets
        // that same object with the use info already applied.
        DynamicObject letterOfGuarantee = TmcDataServiceHelper.loadSingle(id, "gm_letterofguarantee");
        GuaranteeUseHelper.genContractUseInfo(letterOfGuarantee);
        return letterOfGuarantee;
    }

    /**
     * Copies the first row of each org entry into the header fields. When there is more than one
     * row, the suffix from LetterOfGuaranteeHelper.getEndFlag() is added to the text. An empty
     * entry clears the type and text and sets the org to 0L.
     */
    public static void updateGuaranteeType(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection guaOrgCollection = dataEntity.getDynamicObjectCollection("entry_guaranteeorg");
            if (EmptyUtil.isNoEmpty(guaOrgCollection)) {
                dataEntity.set("guaranteetype", guaOrgCollection.get(0).getString("a_guaranteetype"));
                dataEntity.set("guaranteeorg", guaOrgCollection.get(0).getString("a_guaranteeorg"));
                dataEntity.set("guaranteeorgtext", guaOrgCollection.get(0).getString("a_guaranteeorgtext"));
                if (guaOrgCollection.size() > 1){
                    dataEntity.set("guaranteeorgtext", guaOrgCollection.get(0).getString("a_guaranteeorgtext") + LetterOfGuaranteeHelper.getEndFlag());
                }
            } else {
                dataEntity.set("guaranteetype", null);
                dataEntity.set("guaranteeorg", 0L);
                dataEntity.set("guaranteeorgtext", null);
            }
            DynamicObjectCollection guaranteedCollection = dataEntity.getDynamicObjectCollection("entry_guaranteedorg");
            if (EmptyUtil.isNoEmpty(guaranteedCollection)) {
                dataEntity.set("reguaranteetype", guaranteedCollection.get(0).getString("b_reguaranteetype"));
                dataEntity.set("guaranteedorg", guaranteedCollection.get(0).getString("b_guaranteedorg"));
                dataEntity.set("guaranteedorgtext", guaranteedCollection.get(0).getString("b_guaranteedorgtext"));
                if (guaranteedCollection.size() > 1){
                    dataEntity.set("guaranteedorgtext", guaranteedCollection.get(0).getString("b_guaranteedorgtext") + LetterOfGuaranteeHelper.getEndFlag());
                }
            } else {
                dataEntity.set("reguaranteetype", null);
                dataEntity.set("guaranteedorg", 0L);
                dataEntity.set("guaranteedorgtext", null);
            }
        }
    }
}
