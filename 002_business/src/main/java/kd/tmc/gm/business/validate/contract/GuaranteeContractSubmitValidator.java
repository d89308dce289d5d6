/*
 * Checks a guarantee contract before it is submitted, one data entity at a time, and attaches
 * error or warning messages instead of throwing. First, the guarantor and guaranteed-party entries
 * must not be empty. Each quota bill an entry points to is reloaded and checked for status,
 * control object, date cover and free amount. When the apply bill returned by
 * GuaranteeQuotaHelper.handleApplyBackQuota exists, the quota that bill already holds is
 * subtracted first. After GuaranteeContractHelper.handleEntryByWay reshapes the detail entries,
 * the code checks amount totals, mortgage and pledge rows, the creditor and the date order.
 * getSelector names the fields this code reads.
 */
package kd.tmc.gm.business.validate.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.CtrlLimitEnum;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * 担保合同提交校验
 */
public class GuaranteeContractSubmitValidator  extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Fields loaded for validate and its helper methods. Entry sub-fields are written as
        // entry.field so that the loaded entry rows carry them; a field read below but not listed
        // here may not be present on the entity.
        List<String> sl = new ArrayList<>(10);
        sl.add("amount");
        sl.add("billno");
        sl.add("currency");
        sl.add("guaranteeway");
        sl.add("ensureentity");
        sl.add("ensureamtentity");
        sl.add("morentity");
        sl.add("enddate");
        sl.add("begindate");
        sl.add("sourcebillid");
        sl.add("applybill");
        sl.add("pletgageentity");
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureamtentity.a_amount");
        sl.add("ensureamtentity.a_ensurerate");
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        sl.add("pletgageentity.p_amount");
        sl.add("pletgageentity.p_pleg");
        sl.add("isneedreg");
        sl.add("creditor");
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteeorg.a_guaranteetype");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("creditortype");
        sl.add("entry_guaranteeorg.a_guaranteeorgtext");
        sl.add("entry_guaranteedorg.b_guaranteedorgtext");
        sl.add("creditortext");
        sl.add("entry_guaranteeorg.a_guaranteeorg");
        sl.add("entry_guaranteedorg.b_guaranteedorg");
        sl.add("entry_guaranteeorg.a_gamount");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        sl.add("creditor");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Messages pile up on each entity, so one bad contract does not stop the others from being
        // checked. A continue inside this loop skips all later checks for that entity only.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObject currency = info.getDynamicObject("currency");

            //担保人信息不能为空
            DynamicObjectCollection guaOrgCollection = info.getDynamicObjectCollection("entry_guaranteeorg");
            // Only records the error and goes on. validateGuaOrgQuota returns at once on an empty
            // collection, so the quota check adds nothing more for it.
            if (EmptyUtil.isEmpty(guaOrgCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人信息不能为空。", "GuaranteeContractSubmitValidator_7", "tmc-gm-business"));
            }
            //担保额度校验
            DynamicObject applyBill = GuaranteeQuotaHelper.handleApplyBackQuota(info, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
            validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, applyBill);
            //被担保人信息不能为空
            DynamicObjectCollection reGuaCollection = info.getDynamicObjectCollection("entry_guaranteedorg");
            if (EmptyUtil.isEmpty(reGuaCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人信息不能为空。", "GuaranteeContractSubmitValidator_8", "tmc-gm-business"));
            }
            //被担保额度校验
            validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, applyBill);

            //按担保方式处理分录
            GuaranteeContractHelper.handleEntryByWay(info);
            //保证信息
            DynamicObjectCollection ensuEntitys = info.getDynamicObjectCollection("ensureentity");
            // These collections are read only after handleEntryByWay has run on info, so they
            // reflect whatever that call left in each entry.
            DynamicObjectCollection ensuAmtEntitys = info.getDynamicObjectCollection("ensureamtentity");
            DynamicObjectCollection morEntitys = info.getDynamicObjectCollection("morentity");
            DynamicObjectCollection pleEntitys = info.getDynamicObjectCollection("pletgageentity");

            // 任一明细数据不为空，则合计金额需与单据总金额相等
            BigDecimal eAmt = ensuEntitys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal aAmt = ensuAmtEntitys.stream().map(o -> o.getBigDecimal("a_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal morAmt = morEntitys.stream().map(o -> o.getBigDecimal("m_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal pleAmt = pleEntitys.stream().map(o -> o.getBigDecimal("p_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Adds the four detail totals. For example, ensure rows of 100, no amount rows,
            // mortgage rows of 50 and no pledge rows give 150; against a contract amount of 200
            // this raises a warning, not an error.
            BigDecimal totalAmt = (eAmt.add(aAmt)).add(morAmt).add(pleAmt);
            // The totals are compared only when at least one detail collection has rows. With all
            // four empty, the total is zero and no warning appears, whatever the contract amount.
            if (
                    (EmptyUtil.isNoEmpty(ensuEntitys) || EmptyUtil.isNoEmpty(ensuAmtEntitys) ||
                            EmptyUtil.isNoEmpty(morEntitys) || EmptyUtil.isNoEmpty(pleEntitys)) &&
                    totalAmt.compareTo(info.getBigDecimal("amount")) != 0) {
                addWarningMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的金额之和不等于担保合约金额", "GuaranteeContractSubmitValidator_2", "tmc-gm-business"));
            }
            // Any mortgage row without a pledge item gives an error and skips the rest of this
            // entity. This matters because the status count near the end reads m_pleg on every row
            // and could not read a missing one.
            if (morEntitys.size() > 0) {
                long mCount = morEntitys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObject("m_pleg"))).count();
                if (mCount > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的抵质押物为空，不允许提交。", "GuaranteeContractSubmitValidator_4", "tmc-gm-business"));
                    continue;
                } else {
                    morEntitys.forEach(m -> {
                        // Runs one query per row. If the pledge bill is found and the row's amount
                        // is above its pledgevalue (for example 120 against 100), a warning with
                        // the bill number is added; a bill that is not found is skipped without a
                        // message.
                        DynamicObject pledgeBill = QueryServiceHelper.queryOne("gm_pledgebill", String.join(",", "pledgevalue", "billno"), new QFilter[]{new QFilter("id", "=", m.getDynamicObject("m_pleg").getLong("id"))});
                        if (EmptyUtil.isNoEmpty(pledgeBill) && m.getBigDecimal("m_amount").compareTo(pledgeBill.getBigDecimal("pledgevalue")) > 0) {
                            addWarningMessage(extendedDataEntity, ResManager.loadKDString("抵质押物%s的可抵押价值小于当前抵押价值。","GuaranteeContractSubmitValidator_15", "tmc-gm-business",pledgeBill.getString("billno")));
                        }
                    });
                }
            }
            // Same handling as the mortgage rows, using p_pleg and p_amount. The continue again
            // protects the pledge status count below from rows without a pledge item.
            if (pleEntitys.size() > 0) {
                long pCount = pleEntitys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObject("p_pleg"))).count();
                if (pCount > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的抵质押物为空，不允许提交。", "GuaranteeContractSubmitValidator_4", "tmc-gm-business"));
                    continue;
                } else {
                    pleEntitys.forEach(m -> {
                        DynamicObject pledgeBill = QueryServiceHelper.queryOne("gm_pledgebill", String.join(",", "pledgevalue", "billno"), new QFilter[]{new QFilter("id", "=", m.getDynamicObject("p_pleg").getLong("id"))});
                        if (EmptyUtil.isNoEmpty(pledgeBill) && m.getBigDecimal("p_amount").compareTo(pledgeBill.getBigDecimal("pledgevalue")) > 0) {
                            addWarningMessage(extendedDataEntity, ResManager.loadKDString("抵质押物%s的可抵押价值小于当前抵押价值。","GuaranteeContractSubmitValidator_15", "tmc-gm-business",pledgeBill.getString("billno")));
                        }
                    });
                }
            }
            String creditType = info.getString("creditortype");
            // When the creditor type is OTHER, the check below is switched off entirely, so any
            // guaranteed party may match the creditor id.
            boolean isOther = GuaranteeTypeEnum.OTHER.getValue().equals(creditType);
            // 被担保人与债权人不能相同
            for (int i = 0; i < reGuaCollection.size(); i++) {
                // Compares primitive long ids. The row number in the message is one-based (i + 1),
                // and each matching row adds its own error.
                if (!isOther && reGuaCollection.get(i).getLong("b_guaranteedorg") == info.getLong("creditor")) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行中被担保人和债权人不能相同。", "GuaranteeContractSubmitValidator_6", "tmc-gm-business", (i + 1)));
                }
            }
            // 结束日期不晚于开始日期 则错误提示
            Date beginDate = info.getDate("begindate");
            Date endDate = info.getDate("enddate");
            // A missing end date skips the check. Because the test is !after, an end date equal to
            // the begin date also fails; for example, begin and end on the same day give the
            // error.
            if (endDate != null && !endDate.after(beginDate)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保结束日期必须大于担保开始日期。", "GuaranteeApplySaveValidator_5", "tmc-gm-business"));

            }

            // 校验提交时，抵质押物的状态是否为已审核和是否注销
            long morCount = morEntitys.stream().filter(o ->
                    !BillStatusEnum.AUDIT.getValue().equals(o.getDynamicObject("m_pleg").getString("billstatus")) ||
                    PledgeStatusEnum.CACELPLEDGE.getValue().equals(o.getDynamicObject("m_pleg").getString("pledgestatus"))
            ).count();
            // Counts the rows whose pledge item is not audited or has been cancelled. Every row
            // here has a pledge item, because empty ones caused a continue above.
            long pleCount = pleEntitys.stream().filter(o ->
                    !BillStatusEnum.AUDIT.getValue().equals(o.getDynamicObject("p_pleg").getString("billstatus")) ||
                            PledgeStatusEnum.CACELPLEDGE.getValue().equals(o.getDynamicObject("p_pleg").getString("pledgestatus"))
            ).count();
            // A single error covers both collections, however many rows fail.
            if (EmptyUtil.isNoEmpty(morCount) || EmptyUtil.isNoEmpty(pleCount)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中所选的抵质押物非已审核状态或已被注销，请修改后再提交。", "GuaranteeContractSubmitValidator_3", "tmc-gm-business"));
            }

        }
    }

    /**
     * 校验被担保人额度
     */
    private void validateReGuaQuota(ExtendedDataEntity extendedDataEntity,
                                    DynamicObjectCollection reGuaCollection,
                                    DynamicObject currency, DynamicObject changeApplyBill) {
        // An empty collection was already reported by the caller, so there is nothing to check
        // here.
        if (EmptyUtil.isEmpty(reGuaCollection)) {
            return;
        }
        DynamicObject info = extendedDataEntity.getDataEntity();
        // Currency must be present on the contract; its id is the source currency used for
        // converting each row's amount to the quota's currency.
        Long currencyId = currency.getLong("id");
        //额度单-占用累加（多个被担保人可能使用同一个额度单）
        Map<Long, BigDecimal> reGuaQuotaMap = new HashMap<>();
        for (int i = 0; i < reGuaCollection.size(); i++) {
            DynamicObject reGuaEntry = reGuaCollection.get(i);
            DynamicObject guaranteeQuota = reGuaEntry.getDynamicObject("b_guaranteequota");
            // Rows with no quota bill are not quota-controlled and are skipped.
            if (!EmptyUtil.isEmpty(guaranteeQuota)) {
                //重新加载担保额度
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(),
                        "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
                String quotaEnable = guaranteeQuota.getString("enable");
                // A disabled or not-audited quota only adds an error; the remaining checks for the
                // row still run.
                if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)
                        || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                    //被担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。", "GuaranteeContractSubmitValidator_10", "tmc-gm-business", i + 1));

                }
                //校验额度单控制对象和被担保人
                String ctrlLimit = guaranteeQuota.getString("ctrllimit");
                DynamicObjectCollection guaranteedOrgCollection = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
                // If the quota lists no guaranteed parties, the set is empty, contains fails and
                // the row is rejected.
                Set<Long> quotaReOrgIds = EmptyUtil.isEmpty(guaranteedOrgCollection) ? new HashSet<>(8)
                        : guaranteedOrgCollection.stream().map(q -> q.getLong("q_guaranteedorg")).collect(Collectors.toSet());
                // The quota must be controlled by guaranteed party, and it must list this row's
                // party.
                if (!CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit) || !quotaReOrgIds.contains(reGuaEntry.getLong("b_guaranteedorg"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度单控制对象或被担保人不符合，请重新选择。", "GuaranteeContractSubmitValidator_14", "tmc-gm-business", i + 1));
                }
                Date beginDate = guaranteeQuota.getDate("begindate");
                Date endDate = guaranteeQuota.getDate("enddate");
                // The quota period must cover the contract period. A quota begin later than the
                // contract begin fails, and a quota end earlier than the contract end fails. A
                // quota with no end date is open-ended.
                if (beginDate.after(info.getDate("begindate"))
                        || (endDate != null && endDate.before(info.getDate("enddate")))) {
                    //担保开始（结束）日期不在被担保人分录第%s行担保额度单日期范围内，请重新选择
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保开始（结束）日期不在被担保人分录第%s行担保额度单日期范围内，请重新选择。", "GuaranteeContractSubmitValidator_11", "tmc-gm-business", i + 1));

                }
                //本次申请占用额度
                BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota,
                        currencyId, reGuaEntry.getBigDecimal("b_gamount"));
                // An empty result is reported as a missing exchange rate between the contract
                // currency and the quota currency. The row is then skipped and adds nothing to
                // reGuaQuotaMap.
                if (EmptyUtil.isEmpty(quotaAmt)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币别和%2$s币别的转换汇率。", "GuaranteeContractSubmitValidator_0", "tmc-gm-business"), currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
                    continue;
                }
                //存在变更申请单时，占用额度需减去该申请单已占用的额度
                BigDecimal changeApplyQuotaAmt = BigDecimal.ZERO;
                // Sums the advance and actual usage that the apply bill already holds on this
                // quota for this party and type, and takes it off the amount needed. For example,
                // a row needing 80 with 30 already held by the apply bill is checked as 50.
                if (EmptyUtil.isNoEmpty(changeApplyBill)){
                    QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                    idFilter.and(new QFilter("gmorgtype", "=", reGuaEntry.getString("b_reguaranteetype")));
                    idFilter.and(new QFilter("gmorgid", "=", reGuaEntry.getLong("b_guaranteedorg")));
                    idFilter.and(new QFilter("gmbilltype","=",GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue()));
                    idFilter.and(new QFilter("gmbillid","=",changeApplyBill.getPkValue()));
                    DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause",
                            "gmactualquota,gmadvancequota",
                            new QFilter[]{idFilter});
                    for (DynamicObject quotaUseDO : quotaUseList) {
                        changeApplyQuotaAmt=changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                        changeApplyQuotaAmt=changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmactualquota"));
                    }
                    quotaAmt=quotaAmt.subtract(changeApplyQuotaAmt);
                }
                // Adds the amounts of earlier rows that use the same quota, so the check covers
                // their combined need.
                BigDecimal beforeQuotaAmt = reGuaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                if (EmptyUtil.isEmpty(beforeQuotaAmt)) {
                    beforeQuotaAmt = BigDecimal.ZERO;
                }
                // Checks the combined need against the quota's header availablequota. On failure
                // the method returns, so later guaranteed-party rows get no quota checks at all.
                if (quotaAmt.add(beforeQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。", "GuaranteeContractSubmitValidator_1", "tmc-gm-business", i + 1));
                    return;
                }
                // Second check, against the quota's per-party lines. Only lines whose party
                // matches this row's party are evaluated.
                DynamicObjectCollection entryList = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
                Long reGuaOrgId = reGuaEntry.getLong("b_guaranteedorg");
                for (DynamicObject entry : entryList) {
                    if (!reGuaOrgId.equals(entry.getLong("q_guaranteedorg"))) {
                        continue;
                    }
                    //获取额度明细的实际占用及垫款情况
                    QFilter qidFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                    qidFilter.and(new QFilter("gmorgtype", "=", entry.getString("q_reguaranteetype")));
                    qidFilter.and(new QFilter("gmorgid", "=", entry.getLong("q_guaranteedorg")));
                    DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause",
                            "gmactualquota,gmadvancequota",
                            new QFilter[]{qidFilter});
                    BigDecimal usedQuotaSum = BigDecimal.ZERO;
                    BigDecimal advanceQuotaSum = BigDecimal.ZERO;
                    for (DynamicObject quotaUseDO : quotaUseList) {
                        usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                        advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                    }
                    entry.set("q_usedquota", usedQuotaSum);
                    entry.set("q_advancequota", advanceQuotaSum);
                    // Uses the same combined need as the header check. break stops after the first
                    // line that falls short, but the row's amount is still added to the map below.
                    if (quotaAmt.add(beforeQuotaAmt).compareTo(GuaranteeQuotaHelper.getAvailableQuota(entry)) > 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。", "GuaranteeContractSubmitValidator_13", "tmc-gm-business", i + 1));
                        break;
                    }
                }
                // Records this row's net amount under its quota so that later rows sharing the
                // quota include it.
                reGuaQuotaMap.put((Long) guaranteeQuota.getPkValue(), beforeQuotaAmt.add(quotaAmt));
            }
        }
    }

    /**
     * 校验担保人额度
     */
    private void validateGuaOrgQuota(ExtendedDataEntity extendedDataEntity,
                                     DynamicObjectCollection guaOrgCollection,
                                     DynamicObject currency, DynamicObject changeApplyBill) {
        // An empty collection was already reported by the caller.
        if (EmptyUtil.isEmpty(guaOrgCollection)) {
            return;
        }
        DynamicObject info = extendedDataEntity.getDataEntity();
        // Currency id of the contract, used to convert each guarantor row's amount to the quota's
        // currency.
        Long currencyId = currency.getLong("id");
        // Unlike the guaranteed-party check, there is no running total per quota here. Each row is
        // compared alone, so two rows of 60 on a quota with 100 free both pass.
        for (int i = 0; i < guaOrgCollection.size(); i++) {
            DynamicObject guaOrgEntry = guaOrgCollection.get(i);
            DynamicObject guaranteeQuota = guaOrgEntry.getDynamicObject("a_guaranteequota");
            // Rows with no quota bill are skipped.
            if (!EmptyUtil.isEmpty(guaranteeQuota)) {
                //重新加载担保额度
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(),
                        "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
                String quotaEnable = guaranteeQuota.getString("enable");
                // A disabled or not-audited quota only adds an error; the other checks for the row
                // still run.
                if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)
                        || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                    //担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。", "GuaranteeContractSubmitValidator_9", "tmc-gm-business", i + 1));
                }

                //校验额度单控制对象和担保人
                String ctrlLimit = guaranteeQuota.getString("ctrllimit");
                // The quota's owning organization id, which must equal this row's guarantor for
                // the quota to apply.
                Long quotaOrgId = guaranteeQuota.getLong("org.id");
                // The quota must be controlled by guarantor, and its organization must be this
                // row's guarantor organization.
                if (!CtrlLimitEnum.GUARANTEE_ORG.getValue().equals(ctrlLimit) || !quotaOrgId.equals(guaOrgEntry.getLong("a_guaranteeorg"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度单控制对象或担保人不符合，请重新选择。", "GuaranteeContractSubmitValidator_12", "tmc-gm-business", i + 1));
                }
                Date beginDate = guaranteeQuota.getDate("begindate");
                Date endDate = guaranteeQuota.getDate("enddate");
                // Same date-cover rule as for guaranteed parties: the quota must start no later
                // and end no earlier than the contract, with a missing quota end treated as
                // open-ended.
                if (beginDate.after(info.getDate("begindate"))
                        || (endDate != null && endDate.before(info.getDate("enddate")))) {
                    //担保开始（结束）日期不在担保人分录第%s行担保额度单日期范围内，请重新选择
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保开始（结束）日期不在担保人分录第%s行担保额度单日期范围内，请重新选择。", "GuaranteeContractSubmitValidator_16", "tmc-gm-business", i + 1));
                }
                //本次申请占用额度
                BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota,
                        currencyId, guaOrgEntry.getBigDecimal("a_gamount"));
                // An empty result from the currency conversion is reported as a missing exchange
                // rate, and the rest of the row's checks are skipped.
                if (EmptyUtil.isEmpty(quotaAmt)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币别和%2$s币别的转换汇率。", "GuaranteeApplySubmitValidator_0", "tmc-gm-business"), currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
                    continue;
                }
                //存在变更申请单时，占用额度需减去该申请单已占用的额度
                BigDecimal changeApplyQuotaAmt = BigDecimal.ZERO;
                // Subtracts what the apply bill already holds on this quota for this guarantor and
                // type. For example, a need of 80 with 30 held is checked as 50.
                if (EmptyUtil.isNoEmpty(changeApplyBill)){
                    QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                    idFilter.and(new QFilter("gmorgtype", "=", guaOrgEntry.getString("a_guaranteetype")));
                    idFilter.and(new QFilter("gmorgid", "=", guaOrgEntry.getLong("a_guaranteeorg")));
                    idFilter.and(new QFilter("gmbilltype","=",GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue()));
                    idFilter.and(new QFilter("gmbillid","=",changeApplyBill.getPkValue()));
                    DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause",
                            "gmactualquota,gmadvancequota",
                            new QFilter[]{idFilter});
                    for (DynamicObject quotaUseDO : quotaUseList) {
                        changeApplyQuotaAmt=changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                        changeApplyQuotaAmt=changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmactualquota"));
                    }
                    quotaAmt=quotaAmt.subtract(changeApplyQuotaAmt);
                }
                // Only the header availablequota is checked here, with no per-line check. A
                // shortfall adds an error, but the loop continues with the next row instead of
                // returning.
                if (quotaAmt.compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度金额不足，请重新选择。", "GuaranteeContractSubmitValidator_5", "tmc-gm-business", i + 1));
                }
            }
        }
    }
}
