/*
 * Checks guarantee applications on submit. Each bill must have at least one guarantor row and at
 * least one guaranteed-party row. Quota checks run for new applications, and for other
 * applications whose original contract can be resolved. For those, every row's selected quota bill
 * is reloaded and tested: it must be enabled and audited, match the row's control object and
 * party, cover the application dates, and have enough available amount. validate drives the flow
 * per bill and hands each entry collection to validateGuaOrgQuota or validateReGuaQuota, passing
 * the original contract for changes so that its existing usage on a quota is discounted.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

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
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * @Description 担保申请单提交校验
 */
public class GuaranteeApplySubmitValidator extends AbstractTmcBizOppValidator {


    /**
     * Lists the header and entry fields the quota checks read, covering the party, type, amount
     * and quota columns of both party entries plus the application dates and currency.
     */
    @Override
    public List<String> getSelector() {
        List<String> sl = new ArrayList<>(10);
        sl.add("amount");
        sl.add("billno");
        sl.add("guaranteeway");
        sl.add("currency");
        sl.add("ensureentity");
        sl.add("ensureamtentity");
        sl.add("morentity");
        sl.add("enddate");
        sl.add("begindate");
        sl.add("sourcebillid");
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
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteeorg.a_guaranteetype");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("entry_guaranteeorg.a_guaranteeorg");
        sl.add("entry_guaranteedorg.b_guaranteedorg");
        sl.add("entry_guaranteeorg.a_gamount");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each bill is checked on its own; errors are attached to the entity being looped over.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            String applyType = info.getString("applytype");
            //必录校验
            DynamicObjectCollection guaOrgCollection = info.getDynamicObjectCollection("entry_guaranteeorg");
            // An empty entry records an error, but processing continues; the matching quota method
            // then returns at once because of its own empty check.
            if (EmptyUtil.isEmpty(guaOrgCollection)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("担保人信息不能为空。", "GuaranteeApplySubmitValidator_3", "tmc-gm-business", new Object[0]));
            }
            DynamicObjectCollection reGuaCollection = info.getDynamicObjectCollection("entry_guaranteedorg");
            if (EmptyUtil.isEmpty(reGuaCollection)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("被担保人信息不能为空。", "GuaranteeApplySubmitValidator_4", "tmc-gm-business", new Object[0]));
            }
            // Resolved before the type branch. For non-add applications a non-empty result is what
            // enables the quota checks, and it is passed on so the original contract's holdings
            // can be subtracted.
            DynamicObject changeContractBill = GuaranteeQuotaHelper.getChangeApplyContract(info);
            // 1.1 新增担保申请
            if (GuaContractApplTypeEnum.isAddApply(applyType)) {
                // A new application passes null as the original contract, so no existing usage is
                // subtracted.
                DynamicObject currency = info.getDynamicObject("currency");
                // 1.1.1 校验担保人的可用担保额度是否充足
                validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, null);
                // 1.1.2 校验被担保人的可用担保额度是否充足
                validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, null);
            }

            else if (EmptyUtil.isNoEmpty(changeContractBill)) {
                // Only reached for non-add applications whose original contract was found; any
                // other case skips every quota check.
                DynamicObject currency = info.getDynamicObject("currency");
                // 2. 变更申请，校验可用额度是否充足（已用金额也是可用额度的一部分，需要加回）
                // 2.1 校验担保人的可用担保额度是否充足
                validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, changeContractBill);
                // 2.2 校验被担保人的可用担保额度是否充足
                validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, changeContractBill);
            }
            // Runs for every bill after the checks, whether or not errors were recorded above.
            GuaranteeContractHelper.handleEntryByWay(info);
        }
    }

    /**
     * Guaranteed-party checks. Rows without a quota are skipped. Status, control-object and date
     * failures are recorded, but the row still goes on to the amount checks. A missing exchange
     * rate skips only that row. A shortfall against the quota's header availablequota ends the
     * method, so later rows go unchecked. Net amounts of rows that share one quota are summed, so
     * their combined demand is what gets tested.
     */
    private void validateReGuaQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection reGuaCollection,
                                    DynamicObject currency, DynamicObject changeContractBill) {
        if (EmptyUtil.isEmpty(reGuaCollection)) return;
        DynamicObject info = extendedDataEntity.getDataEntity();
        // The application currency must be present; its id is passed to getQuotaBigDecimal. An
        // empty result from that call is reported as a missing rate between the application and
        // quota currencies.
        Long currencyId = currency.getLong("id");
        // 按额度单记录已校验行的累计占用金额
        Map<Long, BigDecimal> reGuaQuotaMap = new HashMap<>();
        for (int i = 0; i < reGuaCollection.size(); i++) {
            DynamicObject reGuaEntry = reGuaCollection.get(i);
            DynamicObject guaranteeQuota = reGuaEntry.getDynamicObject("b_guaranteequota");
            if (EmptyUtil.isEmpty(guaranteeQuota)) continue;
            // 重新加载担保额度单
            guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(),
                    "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            // 有效性校验
            String quotaEnable = guaranteeQuota.getString("enable");
            // Fails when the quota is disabled, or when its status is anything other than audited.
            if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)
                    || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("被担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。",
                                "GuaranteeApplySubmitValidator_5", "tmc-gm-business",
                                new Object[]{i + 1}));
            }

            // 被担保控制对象相关 “被担保人”分录：【控制对象：被担保人】+【被担保人】相同
            // 控制对象校验
            String ctrlLimit = guaranteeQuota.getString("ctrllimit");
            DynamicObjectCollection guaranteedOrgCollection = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
            // A quota with no guaranteed-party entries yields an empty set, so the membership test
            // below always fails for it.
            Set<Long> quotaReOrgIds = EmptyUtil.isEmpty(guaranteedOrgCollection) ?
                    new HashSet<>(8) : guaranteedOrgCollection.stream().map(q -> q.getLong("q_guaranteedorg"))
                    .collect(Collectors.toSet());
            // Both conditions must hold: the quota is controlled by guaranteed party, and this
            // row's party appears among the quota's entries.
            if (!CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit)
                    || !quotaReOrgIds.contains(reGuaEntry.getLong("b_guaranteedorg"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("被担保人分录第%s行担保额度单控制对象或被担保人不符合，请重新选择。",
                                "GuaranteeApplySubmitValidator_10",
                                "tmc-gm-business", new Object[]{i + 1}));
            }
            // 日期校验
            Date beginDate = guaranteeQuota.getDate("begindate");
            Date endDate = guaranteeQuota.getDate("enddate");
            // The quota period must contain the application period: the quota must not start after
            // the application starts. A null quota end date means no upper bound; otherwise the
            // quota must not end before the application ends.
            if (beginDate.after(info.getDate("begindate"))
                    || (endDate != null && endDate.before(info.getDate("enddate")))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("担保开始（结束）日期不在被担保人分录第%s行担保额度单日期范围内，请重新选择。",
                                "GuaranteeApplySubmitValidator_8", "tmc-gm-business",
                                new Object[]{i + 1}));
            }

            // 额度校验
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, reGuaEntry.getBigDecimal("b_gamount"));
            if (EmptyUtil.isEmpty(quotaAmt)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币别和%2$s币别的转换汇率。", "GuaranteeApplySubmitValidator_0", "tmc-gm-business", new Object[0]),currency.getString("name"),
                                guaranteeQuota.getDynamicObject("currency").getString("name")));
                // Skipping here also leaves the row out of reGuaQuotaMap, so it adds nothing to
                // later rows' totals.
                continue;
            }

            // 变更申请：扣除原合同在该额度单上的占用
            if (EmptyUtil.isNoEmpty(changeContractBill)) {
                // For changes, the original contract's advance plus actual usage on this quota,
                // for this party type and party, is subtracted. This lets the amount it already
                // holds count as available. Example: row 80, original holds 30, so 50 is tested.
                BigDecimal changeContractQuotaAmt = BigDecimal.ZERO;
                // 被担保人条件 额度单id,控制对象，被担保人，台账，业务单据
                QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                idFilter.and(new QFilter("gmorgtype", "=", reGuaEntry.getString("b_reguaranteetype")));
                idFilter.and(new QFilter("gmorgid", "=", reGuaEntry.getLong("b_guaranteedorg")));
                idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue()));
                idFilter.and(new QFilter("gmbillid", "=", changeContractBill.getPkValue()));
                DynamicObjectCollection quotaUseList  = QueryServiceHelper.query("gm_guaranteequotause",
                        "gmactualquota,gmadvancequota", new QFilter[]{idFilter});
                for (DynamicObject quotaUseDO : quotaUseList) {
                    changeContractQuotaAmt = changeContractQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"))
                            .add(quotaUseDO.getBigDecimal("gmactualquota"));
                }
                quotaAmt = quotaAmt.subtract(changeContractQuotaAmt);
            }

            // 取出已经校验过的累计金额，相同额度单累加
            BigDecimal beforeQuotaAmt = reGuaQuotaMap.get((Long) guaranteeQuota.getPkValue());
            if (EmptyUtil.isEmpty(beforeQuotaAmt)) {
                beforeQuotaAmt = BigDecimal.ZERO;
            }
            // Header-level test: this row's net amount plus earlier rows on the same quota must
            // not exceed the quota's availablequota.
            if (quotaAmt.add(beforeQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                                "GuaranteeApplySubmitValidator_2", "tmc-gm-business",
                                new Object[]{i + 1}));
                return;
            }

            // 被担保人分录可用额度校验
            DynamicObjectCollection entryList = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
            Long reGuaOrgId = reGuaEntry.getLong("b_guaranteedorg");
            for (DynamicObject entry : entryList) {
                // 只校验相同被担保人的分录
                if (!reGuaOrgId.equals(entry.getLong("q_guaranteedorg"))) {
                    continue;
                }
                // 被担保人条件 额度单id,控制对象，被担保人
                QFilter qidFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                qidFilter.and(new QFilter("gmorgtype", "=", entry.getString("q_reguaranteetype")));
                qidFilter.and(new QFilter("gmorgid", "=", entry.getLong("q_guaranteedorg")));
                DynamicObjectCollection quotaUseList  = QueryServiceHelper.query("gm_guaranteequotause",
                        "gmactualquota,gmadvancequota", new QFilter[]{qidFilter});
                BigDecimal usedQuotaSum = BigDecimal.ZERO;
                BigDecimal advanceQuotaSum = BigDecimal.ZERO;
                for (DynamicObject quotaUseDO : quotaUseList) {
                    usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                    advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                }
                // 回写已用、预占额度后计算分录可用额度
                entry.set("q_usedquota", usedQuotaSum);
                entry.set("q_advancequota", advanceQuotaSum);
                // 最新可用金额 与 新增可用金额 比较
                if (quotaAmt.add(beforeQuotaAmt).compareTo(GuaranteeQuotaHelper.getAvailableQuota(entry)) > 0) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                                    "GuaranteeApplySubmitValidator_2", "tmc-gm-business",
                                    new Object[]{i + 1}));
                    break;
                }
            }
            // Accumulates even when the entry-level test failed, so later rows on this quota still
            // see this row's demand.
            reGuaQuotaMap.put((Long) guaranteeQuota.getPkValue(), beforeQuotaAmt.add(quotaAmt));
        }
    }

    /**
     * Guarantor-side checks in the same order as validateReGuaQuota, except the quota must be
     * controlled by guarantor and owned by the row's guarantor org. Each row is compared alone
     * with availablequota: there is no cross-row accumulation, no entry-level test and no early
     * return.
     */
    private void validateGuaOrgQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection guaOrgCollection,
                                     DynamicObject currency, DynamicObject changeContractBill) {
        if (EmptyUtil.isEmpty(guaOrgCollection)) return;
        DynamicObject info = extendedDataEntity.getDataEntity();
        Long currencyId = currency.getLong("id");
        for (int i = 0; i < guaOrgCollection.size(); i++) {
            DynamicObject guaOrgEntry = guaOrgCollection.get(i);
            DynamicObject guaranteeQuota = guaOrgEntry.getDynamicObject("a_guaranteequota");
            if (EmptyUtil.isEmpty(guaranteeQuota)) continue;
            guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(),
                    "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            String quotaEnable = guaranteeQuota.getString("enable");
            if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)
                    || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。",
                                "GuaranteeApplySubmitValidator_6", "tmc-gm-business",
                                new Object[]{i + 1}));
            }
            String ctrlLimit = guaranteeQuota.getString("ctrllimit");
            // The quota's org is the party being matched here, rather than its guaranteed-party
            // entries.
            Long quotaOrgId = guaranteeQuota.getLong("org.id");
            if (!CtrlLimitEnum.GUARANTEE_ORG.getValue().equals(ctrlLimit)
                    || !quotaOrgId.equals(guaOrgEntry.getLong("a_guaranteeorg"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("担保人分录第%s行担保额度单控制对象或担保人不符合，请重新选择。",
                                "GuaranteeApplySubmitValidator_9",
                                "tmc-gm-business", new Object[]{i + 1}));
            }
            Date beginDate = guaranteeQuota.getDate("begindate");
            Date endDate = guaranteeQuota.getDate("enddate");
            if (beginDate.after(info.getDate("begindate"))
                    || (endDate != null && endDate.before(info.getDate("enddate")))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("担保开始（结束）日期不在担保人分录第%s行担保额度单日期范围内，请重新选择。",
                                "GuaranteeApplySubmitValidator_7", "tmc-gm-business",
                                new Object[]{i + 1}));
            }

            // 额度校验
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, guaOrgEntry.getBigDecimal("a_gamount"));
            if (EmptyUtil.isEmpty(quotaAmt)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币别和%2$s币别的转换汇率。", "GuaranteeApplySubmitValidator_0", "tmc-gm-business", new Object[0]),currency.getString("name"),
                        guaranteeQuota.getDynamicObject("currency").getString("name")));
                continue;
            }
            // Stays zero for new applications, so the full converted amount is tested.
            BigDecimal changeContractQuotaAmt = BigDecimal.ZERO;
            // 变更申请：扣除原合同在该额度单上的占用
             if (EmptyUtil.isNoEmpty(changeContractBill)) {
                // 担保人条件 额度单id,控制对象，担保人，台账，业务单据
                QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                idFilter.and(new QFilter("gmorgtype", "=", guaOrgEntry.getString("a_guaranteetype")));
                idFilter.and(new QFilter("gmorgid", "=", guaOrgEntry.getLong("a_guaranteeorg")));
                idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue()));
                idFilter.and(new QFilter("gmbillid", "=", changeContractBill.getPkValue()));
                // Matches usage records on this quota for the row's guarantor type and org that
                // belong to the original guarantee contract.
                DynamicObjectCollection quotaUseList  = QueryServiceHelper.query("gm_guaranteequotause",
                        "gmactualquota,gmadvancequota", new QFilter[]{idFilter});
                for (DynamicObject quotaUseDO : quotaUseList) {
                    changeContractQuotaAmt = changeContractQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"))
                            .add(quotaUseDO.getBigDecimal("gmactualquota"));
                }
            }
            // Example: a row converts to 120 and the original contract holds 40, so 80 is tested;
            // with availablequota 100 it passes. A failure here does not stop later rows.
            if (quotaAmt.subtract(changeContractQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("担保人分录第%s行担保额度金额不足，请重新选择。",
                                "GuaranteeApplySubmitValidator_1", "tmc-gm-business",
                                new Object[]{i + 1}));
            }
        }
    }

}
