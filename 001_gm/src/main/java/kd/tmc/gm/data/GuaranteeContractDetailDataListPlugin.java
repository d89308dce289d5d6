/*
 * Builds the rows of a tree report on guarantee contracts from audited contracts and adds a
 * liability amount and two status flags to each row. queryDataSet first calls init, which fills
 * paramMap, the group and order strings, and filterList from the report parameters. queryBillData
 * then reads those fields to query the contracts. It left-joins the debt balances of the guarantee
 * uses, summed per contract, and derives dutyamount. The base class reads the group, sum and
 * amount field lists through the overridden methods, which depend on the state that init sets, so
 * init has to run first.
 */
package kd.tmc.gm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.gm.helper.GmReportHelper;

/**
 * Instance fields carry state from init to the query and the overridden hooks; filterList is
 * created once and init only appends to it.
 */
public class GuaranteeContractDetailDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    private Map<String, Object> paramMap = null;
    //分组字段
    private String groupString = null;
    // 排序字段
    private String orderString = null;
    // 过滤条件
    private final List<QFilter> filterList = new ArrayList<>(12);

    /**
     * Flattens the guarantor entry, so a contract yields one row per guarantor, with that entry's
     * amount and ratio under the names amount and ratio.
     */
    private static final String GUARANTEECONTRACT_FIELDS = "id,billno,org,entry_guaranteeorg.a_guaranteeorg as guaranteeorg," +
            "entry_guaranteeorg.a_guaranteeorgtext as guaranteeorgtext,guaranteedorg,guaranteedorgtext,creditor," +
            "entry_guaranteeorg.a_guaranteetype as guaranteetype,creditortype,creditortext,guarantee,guarantee.name as guaranteetext," +
            "currency,currency.name currencytext,entry_guaranteeorg.a_gamount as amount,entry_guaranteeorg.a_gratio as ratio,begindate,enddate,bizstatus";

    /**
     * Same shape as the guarantor list, but flattens the guaranteed-party entry instead, so the
     * downstream select works with either list.
     */
    private static final String GUARANTEEDCONTRACT_FIELDS = "id,billno,org,guaranteeorg,guaranteeorgtext,entry_guaranteedorg.b_guaranteedorg as guaranteedorg," +
            "entry_guaranteedorg.b_guaranteedorgtext as guaranteedorgtext,creditor,guaranteetype,creditortype,creditortext,guarantee,guarantee.name as guaranteetext,currency," +
            "currency.name currencytext,entry_guaranteedorg.b_gamount as amount,entry_guaranteedorg.b_gratio as ratio,begindate,enddate,bizstatus";

    /**
     * delayed compares dates at day precision: a contract that ended yesterday gets 1, and one
     * ending today or with no end date gets 0. closed is 1 only when bizstatus is 'closed'.
     */
    private static final String TOTAL_FIELDS = "id,billno,org,guaranteeorg,creditor,guarantee,guaranteeorgtext,guaranteedorg,guaranteedorgtext,creditortext,currency," +
            "guaranteetext,currencytext,amount,dutyamount,begindate,enddate,case when to_date(to_char(date(),'yyyy-MM-dd'),'yyyy-MM-dd') > to_date(to_char(enddate,'yyyy-MM-dd'),'yyyy-MM-dd') and enddate is not null then 1 else 0 end delayed," +
            "case when bizstatus = 'closed' then 1 else 0 end closed";

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        init(queryParam);
        DataSet billDataSet = queryBillData();
        // A copy is tested so the dataset itself stays unread. When there are no rows, the select
        // is skipped, because the join that adds dutyamount was also skipped.
        if (billDataSet.copy().isEmpty()) {
            return billDataSet;
        }
        return billDataSet.select(TOTAL_FIELDS);
    }


    @Override
    public String sumNameField() {
        // For a dimension such as "guaranteeorg_currency", the first part gives "guaranteeorgtext"
        // as the name column.
        String dimension = (String) paramMap.get("filter_statdim");
        String[] split = dimension.split("_");
        return split[0] + "text";
    }

    @Override
    protected List<String> orinalAmountField() {
        return Arrays.asList("amount", "dutyamount");
    }

    @Override
    public List<String> groupFields() {
        // For "guaranteeorg_currency", this returns guaranteeorg, currency, guaranteeorgtext and
        // currencytext, in that order.
        return Arrays.stream(groupString.split(",")).collect(Collectors.toList());
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> fields = new ArrayList<>();
        fields.add("amount");
        fields.add("dutyamount");
        return fields;
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    private DataSet queryBillData() {
        DataSet guaranteeContracts = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "gm_guaranteecontract",
                "gm_guaranteecontract",
                GUARANTEECONTRACT_FIELDS,
                filterList.toArray(new QFilter[0]),
                orderString).distinct();
        // Only an exact dimension value "guaranteedorg" switches to the guaranteed-party rows;
        // combined values such as "guaranteedorg_currency" keep the guarantor rows from the first
        // query.
        if ("guaranteedorg".equals(paramMap.get("filter_statdim"))) {
            guaranteeContracts = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + "gm_guaranteecontract",
                    "gm_guaranteecontract",
                    GUARANTEEDCONTRACT_FIELDS,
                    filterList.toArray(new QFilter[0]),
                    orderString).distinct();
        }
        // 按担保合约汇总担保使用单的剩余债务金额（折算后），
        // 再乘以担保责任比例/100 得到担保责任金额
        if (!guaranteeContracts.copy().isEmpty()) {
            // The contract ids bound the guarantee-use query to the contracts that survived the
            // report filters.
            Set<Long> ids = new HashSet<>(16);
            // 存储担保合约id，用于查询对应的担保使用单
            for (Row guaranteeContract : guaranteeContracts.copy()) {
                ids.add((Long) guaranteeContract.get("id"));
            }
            // 已审核且来源不是授信额度的担保使用单
            QFilter[] qFilters = new QFilter[] {
                    new QFilter("gsrcbilltype", QCP.not_equals, "cfm_creditlimit"),
                    new QFilter("gcontract.id", QCP.in, ids),
                    new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())};
            // Each use contributes its debt balance multiplied by its exchange rate, and these
            // products are summed per contract.
            DataSet guaranteeUse = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteeuse",
                    "gm_guaranteeuse", "gcontract.id gcontractid,gexchrate*gdebtbalance gdebtbalance", qFilters, null);
            DataSet guaranteeUseGroup = guaranteeUse.groupBy(new String[] {"gcontractid"}).sum("gdebtbalance").finish();
            // The row meta is captured before the join, so the select keeps every contract column
            // and adds only dutyamount.
            RowMeta rowMeta = guaranteeContracts.getRowMeta();
            // 担保合约 左join 担保使用汇总 重新生成dataset
            guaranteeContracts = guaranteeContracts.leftJoin(guaranteeUseGroup)
                        .on("id", "gcontractid")
                        .select(rowMeta.getFieldNames(), new String[]{"gdebtbalance*ratio/100 dutyamount"}).finish();
        }

        // Example: uses summing to 200000 with a ratio of 50 give a dutyamount of 100000.
        return guaranteeContracts;
    }

    private void init(ReportQueryParam reportQueryParam) {
        paramMap = transQueryParam(reportQueryParam);
        // Custom parameters are merged over the translated ones, so a custom key with the same
        // name wins.
        paramMap.putAll(reportQueryParam.getCustomParam());
        FilterInfo filters = reportQueryParam.getFilter();
        // 维度
        String dimension = (String) paramMap.get("filter_statdim");
        // 按组织统计: guaranteeorg,guaranteeorgtext
        StringBuilder group = new StringBuilder(dimension.replaceAll("_", ","));
        //排序，分组
        String[] dimensions = dimension.split("_");
        for (String s : dimensions) {
            group.append(",").append(s).append("text");
        }
        groupString = group.toString();
        // Rows are ordered by the dimension fields only, not by their text columns.
        orderString = dimension.replaceAll("_", ",");
        //担保合约
        DynamicObjectCollection guarantees = (DynamicObjectCollection) paramMap.get("filter_guarantee");
        FilterItemInfo beginDate = filters.getFilterItem("filter_begindate");
        FilterItemInfo cutOffDate = filters.getFilterItem("filter_cutoffdate");
        FilterItemInfo currency = filters.getFilterItem("filter_currency");
        FilterItemInfo closed = filters.getFilterItem("filter_closed");
        List<Long> orgIds = getQueryOrgIds(reportQueryParam);
        //担保合约
        if (EmptyUtil.isNoEmpty(guarantees)) {
            // Guarantee types are matched by the primary keys of the chosen objects.
            filterList.add(new QFilter("guarantee", QCP.in, guarantees.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        // 业务组织
        GmReportHelper.getOrgFilter(orgIds, filterList);
        // 债权人，担保人，被担保人
        GmReportHelper.getGuaranFilter(paramMap, filterList);
        // 开始-截止日期
        filterList.add(GmReportHelper.getDateFilter(beginDate, cutOffDate));
        // 原币币别
        GmReportHelper.dealFilter(filterList, "currency", currency);

        //查询已审核状态
        filterList.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        // The closed flag is cast to boolean; when it is unchecked, closed contracts are filtered
        // out at the query stage.
        if (!(boolean) closed.getValue()) {
            filterList.add(new QFilter("bizstatus", QCP.not_equals, "closed"));
        }
    }

}
