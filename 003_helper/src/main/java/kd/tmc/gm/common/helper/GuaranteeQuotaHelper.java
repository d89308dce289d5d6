/*
 * Keeps guarantee quota records in step with the usage rows that guarantee application and
 * contract bills write against them in gm_guaranteequotause. Two filter builders pick the quotas
 * still open to a guarantor org or a guaranteed org on a given date. Each write-back path deletes
 * or builds a bill's usage rows from its guarantor and guaranteed entries, converting amounts into
 * the quota's currency with getQuotaBigDecimal, and saves them. It then calls updateQuota, which
 * recounts each touched quota from all of its usage rows. Application rows carry gmadvancequota
 * and contract rows carry gmactualquota, so rows must be saved or deleted before updateQuota sums
 * them.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.CtrlLimitEnum;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * 限额占用工具类
 *
 */
public class GuaranteeQuotaHelper {

    private static final Log logger = LogFactory.getLog(GuaranteeQuotaHelper.class);

    /**
     * Comma-joined select list for loading a gm_guaranteequota bill with its "entry" usage rows
     * and its "entry_guaranteedorg" limit rows. The inner String.join calls build dotted paths
     * such as "entry.gmbilltype", which address a field inside an entry collection. The write-back
     * methods below load quotas with it and read only quotaproperty and id from the result.
     */
    public static final String QUOTA_PROP_NAME = String.join(",",
            "id",
            "number", "status", "ctrllimit", "org", "name", "begindate", "enddate", "quotaproperty", "currency", "totalamount","usedquota", "advancequota", "availablequota", "enable",
            "entry",
            String.join(".", "entry", "gmbilltype"),
            String.join(".", "entry", "gmbillno"),
            String.join(".", "entry", "gmbillid"),
            String.join(".", "entry", "gmbegindate"),
            String.join(".", "entry", "gmenddate"),
            String.join(".", "entry", "gmcurrency"),
            String.join(".", "entry", "gmamount"),
            String.join(".", "entry", "gmadvancequota"),
            String.join(".", "entry", "gmactualquota"),
            String.join(".", "entry", "gmdutyamount"),
            "entry_guaranteedorg",
            String.join(".", "entry_guaranteedorg","q_reguaranteetype"),
            String.join(".", "entry_guaranteedorg","q_guaranteedorg"),
            String.join(".", "entry_guaranteedorg","q_limitamount"),
            String.join(".", "entry_guaranteedorg","q_usedquota"),
            String.join(".", "entry_guaranteedorg","q_advancequota"),
            String.join(".", "entry_guaranteedorg","q_availablequota")
    );

    /**
     * Fields loaded from gm_guaranteeapply by handleApplyBackQuota: the header currency and dates
     * plus both entry collections. These are the fields genGuaranteeQuotaUse and
     * genGuaranteedQuotaUse read when they rebuild an application's usage rows, so a field those
     * methods start to read must be added here too.
     */
    private static final String APPLY_PROP_NAME = String.join(",",
            "billno", "currency", "begindate", "enddate",
            "entry_guaranteeorg",
            String.join(".", "entry_guaranteeorg", "a_guaranteetype"),
            String.join(".", "entry_guaranteeorg","a_guaranteeorg"),
            String.join(".", "entry_guaranteeorg","a_guaranteeorgtext"),
            String.join(".", "entry_guaranteeorg","a_gamount"),
            String.join(".", "entry_guaranteeorg","a_gdutyamount"),
            String.join(".", "entry_guaranteeorg", "a_guaranteequota"),
            "entry_guaranteedorg",
            String.join(".", "entry_guaranteedorg", "b_reguaranteetype"),
            String.join(".", "entry_guaranteedorg", "b_guaranteedorg"),
            String.join(".", "entry_guaranteedorg", "b_guaranteedorgtext"),
            String.join(".", "entry_guaranteedorg", "b_gamount"),
            String.join(".", "entry_guaranteedorg", "b_guaranteequota")
    );

    /**
     * Same field list as APPLY_PROP_NAME, used when a gm_guaranteecontract is loaded by bill
     * number. The two constants are separate strings, so a change to one does not reach the other.
     */
    private static final String CONTRACT_PROP_NAME = String.join(",",
            "billno", "currency", "begindate", "enddate",
            "entry_guaranteeorg",
            String.join(".", "entry_guaranteeorg", "a_guaranteetype"),
            String.join(".", "entry_guaranteeorg", "a_guaranteeorg"),
            String.join(".", "entry_guaranteeorg", "a_guaranteeorgtext"),
            String.join(".", "entry_guaranteeorg", "a_gamount"),
            String.join(".", "entry_guaranteeorg", "a_gdutyamount"),
            String.join(".", "entry_guaranteeorg", "a_guaranteequota"),
            "entry_guaranteedorg",
            String.join(".", "entry_guaranteedorg", "b_reguaranteetype"),
            String.join(".", "entry_guaranteedorg", "b_guaranteedorg"),
            String.join(".", "entry_guaranteedorg", "b_guaranteedorgtext"),
            String.join(".", "entry_guaranteedorg", "b_gamount"),
            String.join(".", "entry_guaranteedorg", "b_guaranteequota")
    );

    /**
     * The three usage-row fields read by this class: the quota a row points at and its two
     * amounts, which updateQuota and getGuaranteedQuotaFilter add up.
     */
    private static final String QUOTA_USE_PROP_NAME = String.join(",",
            "gmguaranteequota",
            "gmadvancequota",
            "gmactualquota"
    );

    /**
     * 担保额度-被担保人过滤条件
     * @param guaranteedOrgType 被担保组织类型
     * @param guaranteedOrgId  被担保组织Id
     * @param beginDate 生效日期
     * @return
     */
    public static QFilter getGuaranteedQuotaFilter(String guaranteedOrgType, Object guaranteedOrgId, Date beginDate) {
        // A guaranteed party of type OTHER gets an "id in empty list" filter. This matches no
        // quota, so the caller sees no rows instead of an unfiltered result.
        if (GuaranteeTypeEnum.OTHER.getValue().equals(guaranteedOrgType)) {
            return new QFilter("id", "in", Collections.emptyList());
        }
        // The type list starts as just the given type.
        List<String> guaranteedOrgTypes = Collections.singletonList(guaranteedOrgType);
        // ORG and TMCORG count as one kind. Either one widens the list to both, so usage rows and
        // quota entries recorded under the other of the two types are also matched.
        if (GuaranteeTypeEnum.ORG.getValue().equals(guaranteedOrgType) || GuaranteeTypeEnum.TMCORG.getValue().equals(guaranteedOrgType)) {
            guaranteedOrgTypes = Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue());
        }
        // 1. 汇总该被担保组织所占用的担保额度
        QFilter quotaUseFilter = new QFilter("gmorgid", "=", guaranteedOrgId);
        // Matches the org type list here as well, so a usage row stored as ORG counts toward a
        // TMCORG lookup and the other way round.
        quotaUseFilter.and(new QFilter("gmorgtype", "in",guaranteedOrgTypes));
        // Only usage rows of quotas controlled per guaranteed org are summed. Rows that point at
        // guarantor-controlled quotas are left out.
        quotaUseFilter.and(new QFilter("gmguaranteequota.ctrllimit", "=",CtrlLimitEnum.GUARANTEED_ORG.getValue()));
        DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", QUOTA_USE_PROP_NAME ,
                new QFilter[] { quotaUseFilter });
        // 担保额度Id: 担保额度占用金额
        Map<Long, BigDecimal> quotaIdMap = new HashMap<>(quotaUseList.size());
        // Builds a per-quota total of advance plus actual amounts for this org. For example, two
        // rows on quota 7 with (advance 100, actual 0) and (advance 0, actual 50) leave quota 7 at
        // 150.
        for (DynamicObject quotaUseDO : quotaUseList) {
            BigDecimal usedQuotaTemp = quotaIdMap.get(quotaUseDO.getLong("gmguaranteequota"));
            if (EmptyUtil.isEmpty(usedQuotaTemp)) {
                usedQuotaTemp = BigDecimal.ZERO;
            }
            quotaIdMap.put(quotaUseDO.getLong("gmguaranteequota"),
                    usedQuotaTemp.add(quotaUseDO.getBigDecimal("gmadvancequota")).add(quotaUseDO.getBigDecimal("gmactualquota")));
        }
        // 2. 查出限额大于占用额度的担保额度
        QFilter quotaFilter = new QFilter("ctrllimit","=", CtrlLimitEnum.GUARANTEED_ORG.getValue())
                .and(new QFilter("availablequota",">", 0))
                .and(new QFilter("entry_guaranteedorg.q_reguaranteetype", "in",guaranteedOrgTypes))
                .and(new QFilter("entry_guaranteedorg.q_guaranteedorg", "in",guaranteedOrgId));

        // A quota with no end date is open-ended. Otherwise its end date must be on or after
        // beginDate.
        QFilter endDateFilter = new QFilter("enddate","is null",null).or(new QFilter("enddate", ">=", beginDate));
        // Together with the begin date test, beginDate must fall inside the quota's validity, with
        // both ends inclusive.
        quotaFilter.and(new QFilter("begindate", "<=", beginDate).and(endDateFilter));
        // Only the id and the guaranteed-org limit are read back. The limit is compared below with
        // this org's summed usage.
        DynamicObjectCollection quotaList = QueryServiceHelper.query("gm_guaranteequota",
                String.join(",", "id", String.join(".", "entry_guaranteedorg", "q_limitamount")),
                new QFilter[] { quotaFilter });

        // If the same quota comes back in several rows, the set keeps its id once.
        Set<Long> quotaIdSet = new HashSet<>(quotaList.size());
        for (DynamicObject quotaDO : quotaList) {
            Long quotaId = quotaDO.getLong("id");
            // A quota this org has never used counts as zero used.
            BigDecimal usedQuota = EmptyUtil.isEmpty(quotaIdMap.get(quotaId)) ? BigDecimal.ZERO : quotaIdMap.get(quotaId);
            // Keeps the quota only while its limit is strictly above the usage. A limit of 1000
            // with 1000 used drops the quota, and the same limit with 999.99 used keeps it.
            if (quotaDO.getBigDecimal(  String.join(".", "entry_guaranteedorg", "q_limitamount")).compareTo(usedQuota) > 0) {
                quotaIdSet.add(quotaId);
            }
        }

        // When no quota passes, the set is empty and the filter matches nothing.
        return new QFilter("id", "in",quotaIdSet);
    }

    /**
     * 担保额度-担保人过滤条件
     * @param guaranteeOrgId 担保组织Id
     * @param beginDate 生效日期
     * @return
     */
    public static QFilter getGuaranteeQuotaFilter(Object guaranteeOrgId, Date beginDate) {
        // Unlike the guaranteed-org filter, this one sums no usage rows. It trusts the stored
        // availablequota, which updateQuota keeps current.
        QFilter filter = new QFilter("availablequota",">", 0);
        // Only quotas controlled per guarantor org and owned by the given org qualify.
        QFilter orgFilter =  new QFilter("ctrllimit","=", CtrlLimitEnum.GUARANTEE_ORG.getValue());
        orgFilter.and(new QFilter("org.id", "=",guaranteeOrgId));
        filter.and(orgFilter);

        // Applies the same inclusive validity window as getGuaranteedQuotaFilter.
        QFilter endDateFilter = new QFilter("enddate","is null",null).or(new QFilter("enddate", ">=", beginDate));
        filter.and( new QFilter("begindate", "<=", beginDate).and(endDateFilter));
        return filter;
    }

    /**
     * 回写担保额度<br/>
     * 担保申请单占用金额、担保合同单实际占用金额
     * @param dynamicObject 单据
     * @param billType 单据类型 {@link GmSourceBillTypeEnum}
     */
    public static void writeBackQuota(DynamicObject dynamicObject, String billType){
        // Application bills get null here, so the following step runs only for a contract that
        // names an application which can still be loaded.
        DynamicObject applyBill = handleApplyBackQuota(dynamicObject, billType);
        //合同生效，删除申请单额度引用
        if (applyBill != null) {
            // Once the contract takes effect, the application's advance rows are deleted. Without
            // this the same guarantee would count twice, once as advance and once as actual usage.
            QFilter idFilter = new QFilter("gmbillid","=", applyBill.getPkValue());
            idFilter.and(new QFilter("gmbilltype","=", GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue()));
            DeleteServiceHelper.delete("gm_guaranteequotause", new QFilter[]{idFilter});
        }
        //1、保存额度引用
        // 担保方
        DynamicObjectCollection guaranteeEntryArr = dynamicObject.getDynamicObjectCollection("entry_guaranteeorg");
        // Guarantor rows come first, and this ArrayList also receives the guaranteed rows below so
        // that both sides are saved in one call.
        List<DynamicObject> guaranteeUseList = genGuaranteeQuotaUse(guaranteeEntryArr, dynamicObject, billType);
        // 被担保方
        DynamicObjectCollection guaranteedEntryArr = dynamicObject.getDynamicObjectCollection("entry_guaranteedorg");
        List<DynamicObject> guaranteedUseList = genGuaranteedQuotaUse(guaranteedEntryArr, dynamicObject, billType);
        guaranteeUseList.addAll(guaranteedUseList);
        // The rows must be saved before updateQuota runs, because it sums whatever usage rows it
        // finds in storage.
        SaveServiceHelper.save(guaranteeUseList.toArray(new DynamicObject[]{}));

        //2、回写额度
        Set<Long> quotaIdSet = guaranteeUseList.stream().map(q -> q.getLong("gmguaranteequota")).collect(Collectors.toSet());
        // Recounts those quotas from all of their stored usage rows, the new ones included.
        updateQuota(quotaIdSet);
    }

    /**
     * 回写额度
     * @param quotaIdSet 担保额度主键集合
     */
    private static  void updateQuota(Set<Long> quotaIdSet) {
        // 1.查出额度
        DynamicObject[] quotaBills = TmcDataServiceHelper.load("gm_guaranteequota", "id,totalamount,usedquota,advancequota,availablequota", new QFilter[]{new QFilter("id", "in", quotaIdSet)});
        // Each quota is recounted from scratch with a fresh query over its usage rows instead of
        // being adjusted by a difference. Running it again therefore gives the same result.
        for (DynamicObject quotaBill : quotaBills) {
            // 2.汇总额度引用
            QFilter quotaIdFilter = new QFilter("gmguaranteequota", "=", quotaBill.getPkValue());
            // Reads every usage row of this quota, whatever bill or org it belongs to.
            DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause",
                    QUOTA_USE_PROP_NAME ,
                    new QFilter[] { quotaIdFilter });
            // Both sums start at zero, so a quota with no rows left is reset to zero usage.
            BigDecimal advanceQuotaSum = BigDecimal.ZERO;
            BigDecimal actualQuotaSum = BigDecimal.ZERO;
            for (DynamicObject quotaUseDO : quotaUseList) {
                advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                actualQuotaSum = actualQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
            }
            // 3.更新额度
            quotaBill.set("usedquota", actualQuotaSum);
            quotaBill.set("advancequota", advanceQuotaSum);
            // For example, a total of 1000 with 200 advance and 300 actual leaves 500 available.
            quotaBill.set("availablequota", quotaBill.getBigDecimal("totalamount").subtract(advanceQuotaSum).subtract(actualQuotaSum));
        }
        // 4.更新额度单据
        SaveServiceHelper.update(quotaBills);
    }

    /**
     * 生成担保组织的担保额度引用<br/>
     * 按单据主键关联业务单据。
     * @param guaranteeEntryArr 担保组织分录
     * @param dynamicObject  担保合同单，担保申请单
     * @param billType 单据类型
     */
    private static List<DynamicObject> genGuaranteeQuotaUse(DynamicObjectCollection guaranteeEntryArr, DynamicObject dynamicObject, String billType) {
        // Missing or empty entries give an empty mutable list, so callers can still addAll into
        // it.
        if (EmptyUtil.isEmpty(guaranteeEntryArr)) {
            return new ArrayList<>(8);
        }
        // Currency, id and dates come from the bill header and are copied onto every row.
        DynamicObject currencyDO = dynamicObject.getDynamicObject("currency");
        Long billId = dynamicObject.getLong("id");
        Date beginDate = dynamicObject.getDate("begindate");
        Date endDate = dynamicObject.getDate("enddate");

        // gmactualquota、gmadvancequota
        List<DynamicObject> guaranteeUseList = new ArrayList<>(guaranteeEntryArr.size());
        for (DynamicObject guaranteeEntry : guaranteeEntryArr) {
            DynamicObject guaranteeQuota = guaranteeEntry.getDynamicObject("a_guaranteequota");
            // An entry with no quota chosen produces no usage row.
            if (EmptyUtil.isEmpty(guaranteeQuota)) {
                continue;
            }
            DynamicObject quotaUseDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteequotause");
            quotaUseDO.set("billno", dynamicObject.getString("billno"));
            // New usage rows are always saved with the SAVE status.
            quotaUseDO.set("billstatus", BillStatusEnum.SAVE.getValue());
            quotaUseDO.set("gmguaranteequota", guaranteeQuota.getLong("id"));
            // 业务关联单据
            quotaUseDO.set("gmbilltype", billType);
            quotaUseDO.set("gmbillid", billId);
            quotaUseDO.set("gmcurrency", currencyDO);
            quotaUseDO.set("gmbegindate", beginDate);
            quotaUseDO.set("gmenddate", endDate);
            // 担保人信息
            quotaUseDO.set("gmorgtype", guaranteeEntry.getString("a_guaranteetype"));
            quotaUseDO.set("gmorgname", guaranteeEntry.getString("a_guaranteeorgtext"));
            // The org reference is stored as a string in gmorgid.
            quotaUseDO.set("gmorgid", guaranteeEntry.getString("a_guaranteeorg"));

            BigDecimal amount = guaranteeEntry.getBigDecimal("a_gamount");
            quotaUseDO.set("gmamount", amount);
            // The entry amount is converted into the quota's currency. The result is null when no
            // exchange rate is found, and then a null amount is stored.
            BigDecimal quotaAmt = getQuotaBigDecimal(guaranteeQuota, currencyDO.getLong("id"), amount);
            // An application fills only the advance amount and a contract only the actual amount.
            // Any other bill type leaves both unset.
            if (GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue().equals(billType)) {
                quotaUseDO.set("gmadvancequota", quotaAmt);
            } else if (GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue().equals(billType)) {
                quotaUseDO.set("gmactualquota", quotaAmt);
            }
            guaranteeUseList.add(quotaUseDO);
        }
        return guaranteeUseList;
    }

    /**
     * 生成被担保组织的担保额度引用<br/>
     * 被担保组织引用额度金额处理方式为：同一份合同下引用同一份额度，根据该额度在合同下所有被担保组织的担保金额总和的汇率转换值计算引用额度。<br/>
     * 最后一条分录用该额度在合同下所有被担保组织的担保金额总和的汇率转换值 减去 前面所有额度引用分录占用的额度总和，<br/>
     * 其他的引用分录依旧是取被担保组织的担保金额的汇率转换值
     * @param guaranteedEntryArr 被担保组织分录
     * @param dynamicObject 担保合同单，担保申请单
     * @param billType 单据类型
     */
    private static List<DynamicObject> genGuaranteedQuotaUse(DynamicObjectCollection guaranteedEntryArr, DynamicObject dynamicObject, String billType) {
        // Missing or empty entries give an empty mutable list.
        if (null == guaranteedEntryArr || guaranteedEntryArr.isEmpty()) {
            return new ArrayList<>(8);
        }
        // Reads the currency id up front, so the header currency must be set whenever there are
        // guaranteed entries.
        DynamicObject currencyDO = dynamicObject.getDynamicObject("currency");
        Long currencyId = currencyDO.getLong("id");
        String billNo = dynamicObject.getString("billno");
        Long billId = dynamicObject.getLong("id");
        Date beginDate = dynamicObject.getDate("begindate");
        Date endDate = dynamicObject.getDate("enddate");
        // 被担保组织担保金额汇总，Map<担保额度主键, 被担保组织担保金额汇总>
        Map<Long, BigDecimal> amountMap = new HashMap<>(guaranteedEntryArr.size());
        // 每个额度引用的最后一条分录，Map<担保额度主键, 被担保组织分录>
        Map<Long, DynamicObject> lastEntryMap = new HashMap<>(guaranteedEntryArr.size());
        // First pass: for each quota, sums b_gamount over its entries and records its last entry
        // in list order, because every later put overwrites the earlier one.
        for (DynamicObject guaranteedEntry : guaranteedEntryArr) {
            DynamicObject guaranteeQuota = guaranteedEntry.getDynamicObject("b_guaranteequota");
            // Entries with no quota take part in neither the sums nor the rows.
            if (EmptyUtil.isEmpty(guaranteeQuota)) {
                continue;
            }
            BigDecimal amountTemp = amountMap.get(guaranteeQuota.getPkValue());
            // A missing or zero running sum restarts from zero before the entry amount is added.
            if (amountTemp == null || amountTemp.compareTo(Constants.ZERO) == 0){
                amountTemp = BigDecimal.ZERO;
            }
            amountTemp = amountTemp.add(guaranteedEntry.getBigDecimal("b_gamount"));
            amountMap.put((Long) guaranteeQuota.getPkValue(), amountTemp);
            lastEntryMap.put((Long) guaranteeQuota.getPkValue(), guaranteedEntry);
        }
        // gmactualquota、gmadvancequota
        List<DynamicObject> guaranteeUseList = new ArrayList<>(guaranteedEntryArr.size());
        // 各额度引用转换后的金额总和, 便于计算尾差误差，Map<担保额度主键, 转换后金额总和>
        Map<Long, BigDecimal> quotaAmtSumMap = new HashMap<>(guaranteedEntryArr.size());
        // Second pass: builds one usage row per entry that has a quota, keeping the order of the
        // entries.
        for (int i = 0; i < guaranteedEntryArr.size(); i++) {
            DynamicObject guaranteedEntry = guaranteedEntryArr.get(i);
            DynamicObject guaranteeQuota = guaranteedEntry.getDynamicObject("b_guaranteequota");
            if (EmptyUtil.isEmpty(guaranteeQuota)) {
                continue;
            }
            DynamicObject quotaUseDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteequotause");
            quotaUseDO.set("billno", billNo);
            quotaUseDO.set("billstatus", BillStatusEnum.SAVE.getValue());
            quotaUseDO.set("gmguaranteequota", guaranteeQuota.getLong("id"));
            // 业务关联单据
            quotaUseDO.set("gmbilltype", billType);
            quotaUseDO.set("gmbillid", billId);
            quotaUseDO.set("gmcurrency", currencyDO);
            quotaUseDO.set("gmbegindate", beginDate);
            quotaUseDO.set("gmenddate", endDate);
            // 被担保人信息
            quotaUseDO.set("gmorgtype", guaranteedEntry.getString("b_reguaranteetype"));
            quotaUseDO.set("gmorgname", guaranteedEntry.getString("b_guaranteedorgtext"));
            quotaUseDO.set("gmorgid", guaranteedEntry.getString("b_guaranteedorg"));

            // The raw total of all entries on this quota, which only the remainder case uses.
            BigDecimal amountTotal = amountMap.get(guaranteeQuota.getPkValue());
            BigDecimal amount = guaranteedEntry.getBigDecimal("b_gamount");
            quotaUseDO.set("gmamount", amount);
            // The whole total is converted once, so the rows of one quota can add up to the
            // converted total.
            BigDecimal quotaAmtTemp = EmptyUtil.isEmpty(amountTotal) ? null : getQuotaBigDecimal(guaranteeQuota, currencyId, amountTotal);

            BigDecimal quotaAmt;
            // The converted amounts already given to earlier entries on this quota.
            BigDecimal quotaAmtSum = quotaAmtSumMap.getOrDefault((Long) guaranteeQuota.getPkValue(), BigDecimal.ZERO);
            // Only the last entry of each quota takes the remainder. Its amount is the converted
            // total of that quota minus quotaAmtSum, which is the sum of the converted amounts of
            // the entries before it on the same quota. For example, with three entries of 10, a
            // rate of 0.3333 and 2 decimals, the first two get 3.33 each, the total 30 converts to
            // 10.00, and the last gets 10.00 - 6.66 = 3.34, so the rows add up to the converted
            // total. A zero remainder falls back to the entry's own conversion.
            if (guaranteedEntry == lastEntryMap.get(guaranteeQuota.getPkValue())  && quotaAmtTemp != null && quotaAmtTemp.subtract(quotaAmtSum) != null && quotaAmtTemp.subtract(quotaAmtSum).compareTo(Constants.ZERO) != 0) {
                quotaAmt = quotaAmtTemp.subtract(quotaAmtSum);
            } else{
                // A non-last entry, or a last entry whose remainder is zero or cannot be worked
                // out, is converted on its own.
                quotaAmt = getQuotaBigDecimal(guaranteeQuota, currencyId, amount);
                // Only entries converted on their own raise the running sum, and a failed
                // conversion adds zero.
                quotaAmtSumMap.put((Long) guaranteeQuota.getPkValue(), quotaAmtSum.add(quotaAmt == null ? BigDecimal.ZERO : quotaAmt));
            }

            // As for guarantors, the bill type decides which amount field is filled.
            if (GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue().equals(billType)) {
                quotaUseDO.set("gmadvancequota", quotaAmt);
            } else if (GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue().equals(billType)) {
                quotaUseDO.set("gmactualquota", quotaAmt);
            }
            guaranteeUseList.add(quotaUseDO);
        }
        return guaranteeUseList;
    }

    /**
     * 处理 担保合同的额度引用回写/取消
     * @param billType
     * @param contractBill
     * @return
     */
    public static DynamicObject handleApplyBackQuota(DynamicObject contractBill,String billType){
        // An application has no parent application, so only contracts look one up.
        if (GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue().equals(billType)) {
            return null;
        }
        // The stored application number comes first. If it is empty, the number of the referenced
        // application bill is used.
        String applyBillNo = contractBill.getString("applybillno");
        DynamicObject applyBill = contractBill.getDynamicObject("applybill");
        if (EmptyUtil.isEmpty(applyBillNo) && EmptyUtil.isNoEmpty(applyBill)) {
            applyBillNo = applyBill.getString("billno");
        }
        // A contract with no application number returns null, and callers then skip any
        // application handling.
        if (EmptyUtil.isEmpty(applyBillNo)) {
            return null;
        }
        QFilter qFilter = new QFilter("billno", "=", applyBillNo);
        // The application is reloaded by number with APPLY_PROP_NAME, so its currency, dates and
        // both entry collections are present for rebuilding rows.
        applyBill  = TmcDataServiceHelper.loadSingle("gm_guaranteeapply",APPLY_PROP_NAME,qFilter.toArray());
        if (EmptyUtil.isEmpty(applyBill)) {
            return null;
        }
        return applyBill;
    }

    /***
     *
     * 获取 担保组织维护表可用 剩余额度
     * @param entryReGua
     * @return
     */
    public static BigDecimal getAvailableQuota(DynamicObject entryReGua) {
        // Remaining limit of one guaranteed-org entry: limit minus actual minus advance usage. For
        // example, 1000 - 300 - 200 = 500.
        return  entryReGua.getBigDecimal("q_limitamount")
                .subtract(entryReGua.getBigDecimal("q_usedquota"))
                .subtract(entryReGua.getBigDecimal("q_advancequota"));

    }

    /**
     * 额度金额根据汇率转换
     *
     * @param guaranteeQuota 担保额度
     * @param currencyId     币别primary key
     * @param amount         金额
     * @return
     */
    public static BigDecimal getQuotaBigDecimal(DynamicObject guaranteeQuota, Long currencyId, BigDecimal amount) {
        // 本币
        DynamicObject baseCurrency = guaranteeQuota.getDynamicObject("currency");
        // The quota's currency is the target currency.
        Long baseCurrencyId = baseCurrency.getLong("id");
        // 当前组织
        Long currentOrgId = guaranteeQuota.getDynamicObject("org").getLong("id");
        // 换算币比例
        BigDecimal exchangeRate = BigDecimal.ONE;
        // No rate is looked up when the currencies match or no currency id is given, and the
        // amount keeps a rate of 1.
        if (currencyId != null && !currencyId.equals(baseCurrencyId)) {
            // The rate is taken for the quota's org at today's date, not the bill's dates, so the
            // same amount can convert to different values on different days.
            exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate());
            // When no rate is found, the method returns null instead of converting, and callers
            // must allow for that.
            if (EmptyUtil.isEmpty(exchangeRate)) {
                return null;
            }
        }
        // Rounds half-up to the quota currency's precision. With 2 decimals, 100 at a rate of
        // 0.12345 gives 12.345 and is stored as 12.35.
        return amount.multiply(exchangeRate).setScale(baseCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }


    /**
     * 担保合同作废，额度回写
     *
     * @param dynamicObject 单据
     * @param billType      单据类型
     */
    public static void writeBackAllQuota(DynamicObject dynamicObject, String billType){
        // Collects every quota touched here so that each one is recounted once at the end.
        Set<Long> quotaIdSet = new HashSet<>(16);
        // Guarantor side: deletes only this bill's rows for each entry's quota and org.
        DynamicObjectCollection guaranteeEntryArr = dynamicObject.getDynamicObjectCollection("entry_guaranteeorg");
        if(EmptyUtil.isNoEmpty(guaranteeEntryArr)){
            for (DynamicObject guaranteeEntry : guaranteeEntryArr) {
                DynamicObject guaranteeQuota = guaranteeEntry.getDynamicObject("a_guaranteequota");
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                // The quota is reloaded so that its quotaproperty can be checked.
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", QUOTA_PROP_NAME);
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                // 无周期不回写额度
                if ("no_cycle".equals(guaranteeQuota.getString("quotaproperty"))) {
                    continue;
                }
                quotaIdSet.add((Long)guaranteeQuota.getPkValue());
                //1、删除额度引用
                QFilter idFilter = new QFilter("gmguaranteequota","=", guaranteeQuota.getPkValue());
                // A row is deleted only when the quota, org type, org id, bill type and bill id
                // all match, so rows of other bills on the same quota stay.
                idFilter.and(new QFilter("gmorgtype","=", guaranteeEntry.getString("a_guaranteetype")));
                idFilter.and(new QFilter("gmorgid","=", guaranteeEntry.getLong("a_guaranteeorg")));
                idFilter.and(new QFilter("gmbilltype","=", billType));
                idFilter.and(new QFilter("gmbillid","=", dynamicObject.getPkValue()));
                DeleteServiceHelper.delete("gm_guaranteequotause", new QFilter[]{idFilter});
            }
        }
        // Guaranteed side: the same steps with the b_ fields.
        DynamicObjectCollection guaranteedEntryArr = dynamicObject.getDynamicObjectCollection("entry_guaranteedorg");
        if(EmptyUtil.isNoEmpty(guaranteedEntryArr)){
            for (DynamicObject guaranteedEntry : guaranteedEntryArr) {
                DynamicObject guaranteeQuota = guaranteedEntry.getDynamicObject("b_guaranteequota");
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", QUOTA_PROP_NAME);
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                // 无周期不回写额度
                if ("no_cycle".equals(guaranteeQuota.getString("quotaproperty"))) {
                    continue;
                }
                quotaIdSet.add((Long)guaranteeQuota.getPkValue());
                //1、删除额度引用
                QFilter idFilter = new QFilter("gmguaranteequota","=", guaranteeQuota.getPkValue());
                idFilter.and(new QFilter("gmorgtype","=", guaranteedEntry.getString("b_reguaranteetype")));
                idFilter.and(new QFilter("gmorgid","=", guaranteedEntry.getLong("b_guaranteedorg")));
                idFilter.and(new QFilter("gmbilltype","=", billType));
                idFilter.and(new QFilter("gmbillid","=", dynamicObject.getPkValue()));
                DeleteServiceHelper.delete("gm_guaranteequotause", new QFilter[]{idFilter});
            }
        }
        //2、回写额度
        updateQuota(quotaIdSet);
    }

    /**
     * 担保合同反审核，额度取消回写
     *
     * @param dynamicObject 单据
     * @param billType      单据类型
     */
    public static void cancelWriteBackAllQuota(DynamicObject dynamicObject, String billType) {
        // Reads the header fields once for all rows built below, so the bill must have a currency.
        DynamicObject currencyDO = dynamicObject.getDynamicObject("currency");
        Long currencyId = currencyDO.getLong("id");
        Long billId = dynamicObject.getLong("id");
        Date beginDate = dynamicObject.getDate("begindate");
        Date endDate = dynamicObject.getDate("enddate");
        // Rows are only added here, and no existing row is deleted first.
        List<DynamicObject> guaranteeUseList = new ArrayList<>(16);

        DynamicObjectCollection guaranteeEntryArr = dynamicObject.getDynamicObjectCollection("entry_guaranteeorg");
        // Guarantor side: builds one row per entry whose quota loads and is not no_cycle, using
        // the same fields as genGuaranteeQuotaUse.
        if(EmptyUtil.isNoEmpty(guaranteeEntryArr)){
            for (DynamicObject guaranteeEntry : guaranteeEntryArr) {
                DynamicObject guaranteeQuota = guaranteeEntry.getDynamicObject("a_guaranteequota");
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", QUOTA_PROP_NAME);
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                // 无周期不回写额度
                if ("no_cycle".equals(guaranteeQuota.getString("quotaproperty"))) {
                    continue;
                }
                DynamicObject quotaUseDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteequotause");
                quotaUseDO.set("billno", dynamicObject.getString("billno"));
                quotaUseDO.set("billstatus", BillStatusEnum.SAVE.getValue());
                quotaUseDO.set("gmguaranteequota", guaranteeQuota.getLong("id"));
                // 业务关联单据
                quotaUseDO.set("gmbilltype", billType);
                quotaUseDO.set("gmbillid", billId);
                quotaUseDO.set("gmcurrency", currencyDO);
                quotaUseDO.set("gmbegindate", beginDate);
                quotaUseDO.set("gmenddate", endDate);
                // 担保人信息
                quotaUseDO.set("gmorgtype", guaranteeEntry.getString("a_guaranteetype"));
                quotaUseDO.set("gmorgname", guaranteeEntry.getString("a_guaranteeorgtext"));
                quotaUseDO.set("gmorgid", guaranteeEntry.getString("a_guaranteeorg"));
                BigDecimal amount = guaranteeEntry.getBigDecimal("a_gamount");
                quotaUseDO.set("gmamount", amount);
                // May be null when no rate exists, as in getQuotaBigDecimal.
                BigDecimal quotaAmt = getQuotaBigDecimal(guaranteeQuota, currencyId, amount);
                if (GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue().equals(billType)) {
                    quotaUseDO.set("gmadvancequota", quotaAmt);
                } else if (GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue().equals(billType)) {
                    quotaUseDO.set("gmactualquota", quotaAmt);
                }
                guaranteeUseList.add(quotaUseDO);
            }
        }
        DynamicObjectCollection guaranteedEntryArr = dynamicObject.getDynamicObjectCollection("entry_guaranteedorg");
        if(EmptyUtil.isNoEmpty(guaranteedEntryArr)){
            // 被担保组织担保金额汇总，Map<担保额度主键, 被担保组织担保金额汇总>
            Map<Long, BigDecimal> amountMap = new HashMap<>(guaranteedEntryArr.size());
            // 每个额度引用的最后一条分录，Map<担保额度主键, 被担保组织分录>
            Map<Long, DynamicObject> lastEntryMap = new HashMap<>(guaranteedEntryArr.size());
            // The totals and last entries also include entries whose quota is no_cycle or fails to
            // load, because they are built before any quota is loaded.
            for (DynamicObject guaranteedEntry : guaranteedEntryArr) {
                DynamicObject guaranteeQuota = guaranteedEntry.getDynamicObject("b_guaranteequota");
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                BigDecimal amountTemp = amountMap.get(guaranteeQuota.getPkValue());
                if (EmptyUtil.isEmpty(amountTemp)) {
                    amountTemp = BigDecimal.ZERO;
                }
                amountTemp = amountTemp.add(guaranteedEntry.getBigDecimal("b_gamount"));
                amountMap.put((Long) guaranteeQuota.getPkValue(), amountTemp);
                lastEntryMap.put((Long) guaranteeQuota.getPkValue(), guaranteedEntry);
            }
            // 各额度引用转换后的金额总和, 便于计算尾差误差，Map<担保额度主键, 转换后金额总和>
            Map<Long, BigDecimal> quotaAmtSumMap = new HashMap<>(guaranteedEntryArr.size());
            for (int i = 0; i < guaranteedEntryArr.size(); i++) {
                DynamicObject guaranteedEntry = guaranteedEntryArr.get(i);
                DynamicObject guaranteeQuota = guaranteedEntry.getDynamicObject("b_guaranteequota");
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                // Each entry reloads its quota, and no_cycle quotas are skipped.
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", QUOTA_PROP_NAME);
                if (EmptyUtil.isEmpty(guaranteeQuota)) {
                    continue;
                }
                if ("no_cycle".equals(guaranteeQuota.getString("quotaproperty"))) {
                    continue;
                }
                DynamicObject quotaUseDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteequotause");
                quotaUseDO.set("billno", dynamicObject.getString("billno"));
                quotaUseDO.set("billstatus", BillStatusEnum.SAVE.getValue());
                quotaUseDO.set("gmguaranteequota", guaranteeQuota.getLong("id"));
                // 业务关联单据
                quotaUseDO.set("gmbilltype", billType);
                quotaUseDO.set("gmbillid", billId);
                quotaUseDO.set("gmcurrency", currencyDO);
                quotaUseDO.set("gmbegindate", beginDate);
                quotaUseDO.set("gmenddate", endDate);
                // 被担保人信息
                quotaUseDO.set("gmorgtype", guaranteedEntry.getString("b_reguaranteetype"));
                quotaUseDO.set("gmorgname", guaranteedEntry.getString("b_guaranteedorgtext"));
                quotaUseDO.set("gmorgid", guaranteedEntry.getString("b_guaranteedorg"));

                BigDecimal amountTotal = amountMap.get(guaranteeQuota.getPkValue());
                BigDecimal amount = guaranteedEntry.getBigDecimal("b_gamount");
                quotaUseDO.set("gmamount", amount);
                // Starts at zero, so a last entry whose total conversion fails gets zero instead
                // of null.
                BigDecimal quotaAmt = BigDecimal.ZERO;
                BigDecimal quotaAmtSum = quotaAmtSumMap.getOrDefault((Long) guaranteeQuota.getPkValue(), BigDecimal.ZERO);
                // Unlike genGuaranteedQuotaUse, the last entry of each quota always takes the
                // remainder of that quota, even when it is zero.
                if (guaranteedEntry == lastEntryMap.get(guaranteeQuota.getPkValue())  && EmptyUtil.isNoEmpty(amountTotal)) {
                    BigDecimal quotaAmtTemp = getQuotaBigDecimal(guaranteeQuota, currencyId, amountTotal);
                    if (quotaAmtTemp != null) {
                        quotaAmt = quotaAmtTemp.subtract(quotaAmtSum);
                    }
                } else{
                    // A non-last entry can still receive null when its conversion fails.
                    quotaAmt = getQuotaBigDecimal(guaranteeQuota, currencyId, amount);
                    // A null conversion adds zero to the running sum.
                    quotaAmtSumMap.put((Long) guaranteeQuota.getPkValue(), quotaAmtSum.add(quotaAmt == null ? BigDecimal.ZERO : quotaAmt));
                }
                if (GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue().equals(billType)) {
                    quotaUseDO.set("gmadvancequota", quotaAmt);
                } else if (GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue().equals(billType)) {
                    quotaUseDO.set("gmactualquota", quotaAmt);
                }
                guaranteeUseList.add(quotaUseDO);
            }
        }

        //1、保存额度引用
        SaveServiceHelper.save(guaranteeUseList.toArray(new DynamicObject[]{}));
        //2、回写额度
        Set<Long> quotaIdSet = guaranteeUseList.stream().map(q -> q.getLong("gmguaranteequota")).collect(Collectors.toSet());
        // Recounts only the quotas that received rows here.
        updateQuota(quotaIdSet);
    }


    /**
     * Returns the contract a change application points at, loaded by number with
     * CONTRACT_PROP_NAME. It returns null when the application is not a change, names no contract,
     * or the contract cannot be loaded.
     */
    public static DynamicObject getChangeApplyContract(DynamicObject applyBill) {
        String applyType = applyBill.getString("applytype");
        // Only change-type applications lead to a contract.
        if (!GuaContractApplTypeEnum.isChangeApply(applyType)) {
            return null;
        }
        DynamicObject guaContractDo = applyBill.getDynamicObject("guacontract");
        String contractBillNo = EmptyUtil.isEmpty(guaContractDo) ? null : guaContractDo.getString("billno");
        if (EmptyUtil.isEmpty(contractBillNo)) {
            return null;
        }
        QFilter qFilter = new QFilter("billno", "=", contractBillNo);
        DynamicObject  contractBill  = TmcDataServiceHelper.loadSingle("gm_guaranteecontract", CONTRACT_PROP_NAME,qFilter.toArray());
        if (EmptyUtil.isEmpty(contractBill)) {
            return null;
        }
        return  contractBill;
    }

     /**
     * 担保变更申请单审核，按变更申请单回写担保合同的额度占用
     * @param applyBill 变更担保申请单
     */
    public static void writeBackChangeApplyQuota(DynamicObject applyBill) {
         // Works only for change-type applications that name a contract which can be loaded, and
         // otherwise returns without changes.
         String applyType = applyBill.getString("applytype");
         if (!GuaContractApplTypeEnum.isChangeApply(applyType)) {
             return;
        }
        DynamicObject guaContractDo = applyBill.getDynamicObject("guacontract");
        String contractBillNo = EmptyUtil.isEmpty(guaContractDo) ? null : guaContractDo.getString("billno");
        if (EmptyUtil.isEmpty(contractBillNo)) {
            return;
        }
        QFilter qFilter = new QFilter("billno", "=", contractBillNo);
         // The contract supplies the header values (id, number, currency, dates) for the rebuilt
         // rows.
         DynamicObject  contractBill  = TmcDataServiceHelper.loadSingle("gm_guaranteecontract", CONTRACT_PROP_NAME,qFilter.toArray());
         if (EmptyUtil.isEmpty(contractBill)) {
             return;
         }

         //1、删除额度引用
        QFilter idFilter = new QFilter("gmbillid","=", contractBill.getPkValue());
        // Matches every contract-type usage row of this contract.
        idFilter.and(new QFilter("gmbilltype","=", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue()));
        // All of the contract's existing actual-usage rows are removed first, so the rebuilt set
        // replaces them rather than adding to them. Their quotas are kept to be recounted too.
        Set<Long> quotaIdSet = QueryServiceHelper.query("gm_guaranteequotause", QUOTA_USE_PROP_NAME, new QFilter[]{idFilter})
                .stream().map(q -> q.getLong("gmguaranteequota")).collect(Collectors.toCollection(HashSet::new));
        DeleteServiceHelper.delete("gm_guaranteequotause", new QFilter[]{idFilter});

        //担保组织 被担保组织
        DynamicObjectCollection guaranteeEntryArr = applyBill.getDynamicObjectCollection("entry_guaranteeorg");
        // Entries come from the change application, but rows are tied to the contract's id with
        // the contract bill type, so amounts go into gmactualquota.
        List<DynamicObject> guaranteeUseList = genGuaranteeQuotaUse(guaranteeEntryArr, contractBill, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
        DynamicObjectCollection guaranteedEntryArr = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
        List<DynamicObject> guaranteedUseList = genGuaranteedQuotaUse(guaranteedEntryArr, contractBill, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
        guaranteeUseList.addAll(guaranteedUseList);
        // The new rows replace the contract's old ones.
        SaveServiceHelper.save(guaranteeUseList.toArray(new DynamicObject[]{}));
        //2、回写额度
        guaranteeUseList.forEach(q -> quotaIdSet.add(q.getLong("gmguaranteequota")));
        updateQuota(quotaIdSet);
    }

    /**
     *担保变更申请单审核取消，额度占用回写，并回写为原担保合同数据
     * @param guaranteeContract  变更后的合同数据
     * @param oldContractBill 原担保合同数据
     */
    public static void cancelWriteBackChangeApplyQuota(DynamicObject guaranteeContract, DynamicObject oldContractBill) {
        //1、删除额度引用
        QFilter idFilter = new QFilter("gmbillid","=", guaranteeContract.getPkValue());
        // Removes every contract-type row of the changed contract before the old data is restored.
        idFilter.and(new QFilter("gmbilltype","=", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue()));
        // The quotas of the deleted rows are kept so they are recounted too.
        Set<Long> quotaIdSet = QueryServiceHelper.query("gm_guaranteequotause", QUOTA_USE_PROP_NAME, new QFilter[]{idFilter})
                .stream().map(q -> q.getLong("gmguaranteequota")).collect(Collectors.toCollection(HashSet::new));
        DeleteServiceHelper.delete("gm_guaranteequotause", new QFilter[]{idFilter});

        // If the old contract data lacks either entry collection, only the deletion above happens,
        // and the quotas of the deleted rows are recounted.
        if (!oldContractBill.containsProperty("entry_guaranteeorg") ||!oldContractBill.containsProperty("entry_guaranteedorg") ){
            updateQuota(quotaIdSet);
            return;
        }
        //担保组织 被担保组织
        DynamicObjectCollection guaranteeEntryArr = oldContractBill.getDynamicObjectCollection("entry_guaranteeorg");
        // Rows are rebuilt from the old contract data, using its own header and entries.
        List<DynamicObject> guaranteeUseList = genGuaranteeQuotaUse(guaranteeEntryArr, oldContractBill, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
        DynamicObjectCollection guaranteedEntryArr = oldContractBill.getDynamicObjectCollection("entry_guaranteedorg");
        List<DynamicObject> guaranteedUseList = genGuaranteedQuotaUse(guaranteedEntryArr, oldContractBill, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
        guaranteeUseList.addAll(guaranteedUseList);
        // The restored rows are saved before the recount.
        SaveServiceHelper.save(guaranteeUseList.toArray(new DynamicObject[]{}));
        //2、回写额度
        guaranteeUseList.forEach(q -> quotaIdSet.add(q.getLong("gmguaranteequota")));
        updateQuota(quotaIdSet);
    }

    /**
     * 单据反审核：取消原引用额度，<br/>
     * 单据删除：恢复引用未生效的额度变更单额度
     *
     * @param dynamicObject
     * @param billType
     */
    public static void cancelWriteBackQuota(DynamicObject dynamicObject, String billType){
        // 1.删除额度引用
        QFilter idFilter = new QFilter("gmbillid","=", dynamicObject.getPkValue());
        // Matches every row of this bill with the given bill type.
        idFilter.and(new QFilter("gmbilltype","=", billType));
        // The rows are read before deletion, since their quotas are needed for the recount at the
        // end.
        DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", QUOTA_USE_PROP_NAME ,
                new QFilter[] { idFilter });
        if (EmptyUtil.isNoEmpty(quotaUseList)) {
            // Deletes only when some rows were found.
            DeleteServiceHelper.delete("gm_guaranteequotause", new QFilter[]{idFilter});
        }

        //合同反审核或者删除，担保申请单额度恢复
        DynamicObject applyBill = handleApplyBackQuota(dynamicObject, billType);
        if (applyBill != null) {
            // 2.担保组织
            DynamicObjectCollection guaranteeEntryArr = applyBill.getDynamicObjectCollection("entry_guaranteeorg");
            // The rows use the application's own header and the application bill type, so amounts
            // go into gmadvancequota.
            List<DynamicObject> guaranteeUseList = genGuaranteeQuotaUse(guaranteeEntryArr, applyBill, GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue());
            // 被担保组织
            DynamicObjectCollection guaranteedEntryArr = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
            List<DynamicObject> guaranteedUseList = genGuaranteedQuotaUse(guaranteedEntryArr, applyBill, GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue());
            guaranteeUseList.addAll(guaranteedUseList);
            SaveServiceHelper.save(guaranteeUseList.toArray(new DynamicObject[]{}));
        }
        //3、更新额度
        Set<Long> quotaIdSet = quotaUseList.stream().map(q -> q.getLong("gmguaranteequota")).collect(Collectors.toSet());
        updateQuota(quotaIdSet);
    }
}
