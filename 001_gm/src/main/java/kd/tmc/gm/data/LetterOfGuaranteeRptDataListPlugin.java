/*
 * Builds the dataset for a letter-of-guarantee summary report. queryDataSet first calls init,
 * which turns the report parameters into a list of QFilters and into group and order strings. It
 * then queries either the issued-letter entity or the received-letter entity. When asked, it rolls
 * financial institutions up to their bank category. For received letters it renames the applicant
 * columns, and finally it groups by the chosen dimensions and sums amount. paramMap, groupString,
 * orderString and filterList are instance state filled by init and read by the later steps, so
 * init has to run first; filterList is only ever appended to here.
 */
package kd.tmc.gm.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.helper.GmReportHelper;

/**
 * @Description 保函情况表-数据插件
 */
public class LetterOfGuaranteeRptDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Transformed query parameters merged with the custom parameters; null until init runs, so
     * every method that reads it depends on init having been called.
     */
    private Map<String, Object> paramMap = null;
    /** group by 查询字段  */
    private String groupString = null;
    /** order by 查询字段   */
    private String orderString = null;
    /** 过滤条件 */
    private final List<QFilter> filterList = new ArrayList<>(12);

    // 保函
    private static final String LETTER_FIELDS =
            "id,finorginfo.bank_cate.id bankcateid,finorginfo.bank_cate.name bankcatename, applyorg,"
                    + "applyorg.name applyorgtext,finorginfo,finorginfo.name finorginfotext,"
                    + "guaranteetype,guaranteetype.name guaranteetypetext,currency,currency.name "
                    + "currencytext,amount";

    // 收函
    private static final String RECEIVE_FIELDS =
            "id,finorginfo.bank_cate.id bankcateid,finorginfo.bank_cate.name bankcatename, applyorg,"
                    + "applyorg.name applyorgtext,finorginfo,finorginfo.name finorginfotext,"
                    + "guaranteetype,guaranteetype.name guaranteetypetext,currency,currency.name "
                    + "currencytext,amount";

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // Must come first: queryBillDataSet, isFinorgAndBankLevel1, the grouping string and the
        // overridden report methods all read state that init fills.
        init(param);
        // 形成最基础的数据集
        DataSet bizDataSet = queryBillDataSet();

        // With finorginfo in the dimension and level "1", rows whose institution has a bank
        // category are regrouped under that category, so two institutions of the same category
        // collapse into one group; rows with bankcateid 0 keep their own institution.
        if (isFinorgAndBankLevel1()) {
            DataSet bankDataSet = bizDataSet.copy().filter("bankcateid != 0");
            DataSet notBankDataSet = bizDataSet.copy().filter("bankcateid = 0");

            // Bank-category id and name are aliased onto finorginfo and finorginfotext so both
            // halves expose the same columns in the same order, which the union below needs.
            DataSet bankDataSetNew = bankDataSet.select(
                    "id,applyorg ,applyorgtext,guaranteetype,guaranteetypetext,bankcateid finorginfo,bankcatename finorginfotext,"
                            + "currency,currencytext,amount");
            DataSet notBankDataSetNew = notBankDataSet.select("id,applyorg ,applyorgtext,guaranteetype,guaranteetypetext,finorginfo,finorginfotext,"
                                            + "currency,currencytext,amount");
            // The recombined set no longer has the bankcateid and bankcatename columns, so later
            // steps must not rely on them.
            bizDataSet = bankDataSetNew.union(notBankDataSetNew);

        }
        // 替换查询字段，收函：beneficiary别名
        bizDataSet = ReplaceFileds(bizDataSet);
        // 按照条件分组
        return bizDataSet.copy().groupBy(groupString.split(",")).sum("amount").finish();
    }

    /**
     * 查询基础数据集
     */
    private DataSet queryBillDataSet() {
        // Only "send" selects gm_letterofguarantee; any other value, including null, queries
        // gm_receiveletter. Both use the same field list, and for received letters applyorg is
        // renamed to beneficiary afterwards.
        String bizType = (String)paramMap.get("filter_biztype");

        if ("send".equals(bizType)) {
            return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_letterofguarantee",
                    // 保函实体
                    "gm_letterofguarantee",
                    // 查询字段
                    LETTER_FIELDS,
                    // 过滤条件
                    filterList.toArray(new QFilter[0]),
                    orderString);
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_receiveletter",
                // 收函实体
                "gm_receiveletter",
                // 查询字段
                RECEIVE_FIELDS,
                // 过滤条件
                filterList.toArray(new QFilter[0]),
                orderString);
    }

    /**
     * Expects filter_statdim to be present, because contains is called on it directly; contains is
     * a substring test on the underscore-joined dimension string.
     */
    private boolean isFinorgAndBankLevel1() {
        // 统计维度
        String statdim = (String)paramMap.get("filter_statdim");
        String level = (String)paramMap.get("filter_level");

        // 查银行机构且银行机构类型为一级；需要加一组银行类型的查询
        return statdim.contains("finorginfo") && "1".equals(level);
    }

    /**
     * 初始化查询参数
     */
    private void init(ReportQueryParam reportQueryParam) {
        this.paramMap = transQueryParam(reportQueryParam);
        // Custom parameters are added after the transformed ones, so on a key clash the custom
        // value wins.
        paramMap.putAll(reportQueryParam.getCustomParam());
        FilterInfo filters = reportQueryParam.getFilter();

        // 获取统计维度
        String dimension = (String)paramMap.get("filter_statdim");

        // Example: dimension "applyorg_currency" gives group
        // "applyorg,currency,applyorgtext,currencytext" and order "applyorg,currency", so each id
        // column is grouped together with its display text.
        StringBuilder group = new StringBuilder(dimension.replaceAll("_", ","));
        String[] dimensions = dimension.split("_");
        // 构建分组字段
        for (String s : dimensions) {
            group.append(',').append(s).append("text");
        }

        this.groupString = group.toString();

        this.orderString = dimension.replaceAll("_", ",");

        // 机构
        DynamicObjectCollection finorginfo =
                (DynamicObjectCollection)paramMap.get("filter_finorginfo");
        FilterItemInfo currency = filters.getFilterItem("filter_currency");

        String bizType = (String)paramMap.get("filter_biztype");
        // Both branches filter on the applyorg column. For received letters the ids come from the
        // beneficiary filter fields, because that column is later exposed as beneficiary. An empty
        // id list adds no restriction.
        if ("send".equals(bizType)) {
            List<Long> applyOrg = getQueryOrgIds(reportQueryParam);
            if (EmptyUtil.isNoEmpty(applyOrg)) {
                filterList.add(new QFilter("applyorg", "in", applyOrg));
            }
        } else {
            List<Long> beneficiary =
                    getQueryOrgIds(reportQueryParam, "filter_beneficiary_org",
                            "filter_beneficiary_orgv");
            if (EmptyUtil.isNoEmpty(beneficiary)) {
                filterList.add(new QFilter("applyorg", "in", beneficiary));
            }
        }


        // Institution filter is applied only when at least one institution is picked; the ids come
        // from the picked objects' id field.
        if (EmptyUtil.isNoEmpty(finorginfo)) {
            List<Long> ids = finorginfo.stream().map(f -> f.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("finorginfo", "in", ids));
        }

        // 币别
        GmReportHelper.dealFilter(filterList, "currency.id", currency);

        // 申请日期
        String startDate = (String)paramMap.get("filter_startdate");
        // The date-range filter is added only when a start-date option is set, and it is built
        // from the same parameter map.
        if (EmptyUtil.isNotEmpty(startDate)) {
            filterList.add(
                    GmReportHelper.buildDateRangesFilter(startDate, "startdate", "startdateranges",
                            paramMap));
        }

        // 业务状态：登记
        List<String> bizStatus = new ArrayList<>();
        // Registered letters are always included; the two checkboxes widen the set with claimed
        // and cancelled letters.
        bizStatus.add(BizStatusEnum.REGISTERED.getValue());
        // The unboxing casts fail if either checkbox parameter is missing from the map.
        boolean hasCanceled = (boolean)paramMap.get("filter_hascanceled");
        boolean hasClaimed  = (boolean)paramMap.get("filter_hasclaimed");
        // 包含已索赔
        if (hasClaimed) {
            bizStatus.add(BizStatusEnum.CLAIMED.getValue());
        }
        // 包含已注销
        if (hasCanceled) {
            bizStatus.add(BizStatusEnum.CANCELLED.getValue());
        }
        filterList.add(new QFilter("bizstatus", "in", bizStatus));

        // 截止日期
        FilterItemInfo cutoffdate = filters.getFilterItem("filter_cutoffdate");
        // 截止日期为空时不按截止日期过滤
        if (EmptyUtil.isNoEmpty(cutoffdate.getValue())) {
            // A letter counts as live at the cutoff when it started on or before the cutoff and
            // was not claimed or cancelled before it. A null claim or cancel date counts as not
            // yet, so a letter claimed after the cutoff is still included.
            Date filtercutoffdate = (Date)cutoffdate.getValue();
            // 开始日期不晚于截止日期
            QFilter startdateFilter = new QFilter("startdate", "<=", filtercutoffdate);
            // 截至日期期间还未索赔
            QFilter claimdateFilter = new QFilter("claimdate", ">=", filtercutoffdate)
                            .or(new QFilter("claimdate", "is null", null));
            // 截至日期期间还未注销掉
            QFilter canceldateFilter = new QFilter("canceldate", ">=", filtercutoffdate)
                            .or(new QFilter("canceldate", "is null", null));
            // 非失效
            filterList.add(startdateFilter.and(claimdateFilter).and(canceldateFilter));
        }
        // 单据状态：审核
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
    }

    /**
     * 收函字段让申请机构变成别名
     */
    private DataSet ReplaceFileds(DataSet bizDataSet) {
        // The field names are read from the dataset so that the select keeps every column and only
        // the two applicant names change.
        String[] fields = bizDataSet.getRowMeta().getFieldNames();

        String bizType = (String)paramMap.get("filter_biztype");
        // Issued letters keep their column names unchanged.
        if ("send".equals(bizType)) {
            return bizDataSet.select(fields);
        }

        // Example: [id, applyorg, applyorgtext, ...] becomes [id, "applyorg beneficiary",
        // "applyorgtext beneficiarytext", ...], matching a "beneficiary" dimension in groupString.
        for (int index = 0; index < fields.length; index++) {
            String field = fields[index];

            if (field.equals("applyorg")) {
                fields[index] = "applyorg beneficiary";
            }
            if (field.equals("applyorgtext")) {
                fields[index] = "applyorgtext beneficiarytext";
            }
        }
        return bizDataSet.select(fields);
    }

    @Override
    public List<String> sumAmountFields() {
        // Returns the single name amount_report; the grouped sum built in queryDataSet is in the
        // column amount.
        List<String> fields = new ArrayList<>();
        fields.add("amount_report");
        return fields;
    }

    @Override
    public String sumNameField() {
        // 获取统计维度
        String dimension = (String)paramMap.get("filter_statdim");

        // Checked in fixed priority by substring: "finorginfo_applyorg" still yields applyorgtext,
        // and any dimension matching none of the four yields currencytext.
        if (dimension.contains("applyorg")) {
            return "applyorgtext";
        } else if (dimension.contains("beneficiary")) {
            return "beneficiarytext";
        } else if (dimension.contains("finorginfo")) {
            return "finorginfotext";
        } else if (dimension.contains("guaranteetype")) {
            return "guaranteetypetext";
        } else {
            return "currencytext";
        }
    }


    @Override
    public List<String> groupFields() {
        String dimension = (String)paramMap.get("filter_statdim");
        // With two or more dimensions only the first dimension and its text column are returned,
        // e.g. "finorginfo_currency" gives [finorginfo, finorginfotext]; a single dimension defers
        // to the parent class.
        String[] dimensions = dimension.split("_");
        int dimensionLength = dimensions.length;
        if (dimensionLength >= 2) {
            List<String> groups = new ArrayList<>(3);
            groups.add(dimensions[0]);
            groups.add(dimensions[0] + "text");
            return  groups;
        } else {
            return super.groupFields();
        }

    }


    @Override
    public List<String> amountFields() {
        // Same single field as sumAmountFields.
        List<String> fields = new ArrayList<>();
        fields.add("amount_report");
        return fields;
    }

}
