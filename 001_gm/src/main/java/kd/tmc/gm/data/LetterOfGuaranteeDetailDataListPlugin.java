/*
 * Lists letters of guarantee: issued ones from gm_letterofguarantee when filter_biztype is "send",
 * and received ones from gm_receiveletter otherwise. They are filtered by org, financial
 * institution, start date range, cutoff date, currency, audit status and business status.
 * queryDataSet calls init, which merges query and custom parameters into paramMap and builds
 * filterList, groupString and orderString. queryBillData then runs a single query with those
 * values. The grouping, subtotal-name and org-property overrides read the same fields, so they
 * depend on init having run. Received letters rename their columns, so the org they hold appears
 * as beneficiary.
 */
package kd.tmc.gm.data;

import java.util.ArrayList;
import java.util.Arrays;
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

import org.apache.commons.lang3.tuple.Pair;

public class LetterOfGuaranteeDetailDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Filter values by key, set in init. It is null before then, so sumNameField and
     * getBizAndReportOrgProp throw if called first.
     */
    private Map<String, Object> paramMap = null;
    /**
     * Comma list of the dimension fields followed by their text columns, returned by groupFields.
     */
    private String groupString = null;
    /**
     * The dimension fields alone, used as the query's sort order.
     */
    private String orderString = null;
    private final List<QFilter> filterList = new ArrayList<>(12);

    /**
     * Columns shared by both letter types. The bank category id and name are reached through the
     * financial institution.
     */
    private static final String COMMON_FIELDS = "id,billno,"
            +"finorginfo.bank_cate.id bankcateid,"
            +"finorginfo.bank_cate.name bankcatename,"
            +"finorginfo,finorginfo.name finorginfotext,guaranteevariety.name guaranteevariety,"
            +"guaranteetype,guaranteetype.name guaranteetypetext,currency,currency.name currencytext,amount";

    private static final String LETTER_FIELDS = "applyorg,applyorg.name applyorgtext,beneficiarytype,textbeneficiary,"
            +"startdate,expiredate,comprehfeerate,feepaymentmethod";

    /**
     * Aliases applyorg as beneficiary and beneficiarytype as appliertype. Received-letter rows
     * therefore carry the names that sumNameField and getBizAndReportOrgProp return.
     */
    private static final String RECEIVE_FIELDS = "applyorg beneficiary,applyorg.name beneficiarytext,beneficiarytype appliertype,textbeneficiary applier,"
            +"startdate,expiredate";

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        init(param);
        return queryBillData();
    }

    private DataSet queryBillData() {
        String bizType = (String)paramMap.get("filter_biztype");
        // Any other value, null included, selects received letters.
        if("send".equals(bizType)){
            return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_letterofguarantee", "gm_letterofguarantee", COMMON_FIELDS +','+LETTER_FIELDS, filterList.toArray(new QFilter[0]), orderString);
        }

        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_receiveletter", "gm_receiveletter", COMMON_FIELDS +','+RECEIVE_FIELDS, filterList.toArray(new QFilter[0]), orderString);
    }

    private void init(ReportQueryParam reportQueryParam){
        paramMap = transQueryParam(reportQueryParam);
        // Custom parameters are added after the converted ones, so a custom entry with the same
        // key replaces it.
        paramMap.putAll(reportQueryParam.getCustomParam());
        FilterInfo filters = reportQueryParam.getFilter();
        // 统计维度
        String dimension = (String)paramMap.get("filter_statdim");
        // For example, statdim "bankcate_currency" gives groupString
        // "bankcate,currency,bankcatetext,currencytext" and orderString "bankcate,currency".
        // filter_statdim must be present, since a null throws here.
        StringBuilder group = new StringBuilder(dimension.replaceAll("_", ","));
        String[] dimensions = dimension.split("_");
        for(String s : dimensions){
            group.append(',').append(s).append("text");
        }
        groupString = group.toString();
        orderString = dimension.replaceAll("_", ",");
        DynamicObjectCollection finorginfo = (DynamicObjectCollection)paramMap.get("filter_finorginfo");
        // 币种
        FilterItemInfo currency = filters.getFilterItem("filter_currency");
        String bizType = (String)paramMap.get("filter_biztype");
        if("send".equals(bizType)){
            List<Long> applyOrg = getQueryOrgIds(reportQueryParam);// 委托人组织
            if(EmptyUtil.isNoEmpty(applyOrg)){
                filterList.add(new QFilter("applyorg","in",applyOrg));
            }
        }else{
            // The beneficiary org filter is read, yet the condition is applied to applyorg. In
            // gm_receiveletter that field holds the beneficiary, as the RECEIVE_FIELDS alias
            // shows.
            List<Long> beneficiary = getQueryOrgIds(reportQueryParam, "filter_beneficiary_org", "filter_beneficiary_orgv");// 受益人组织
            if(EmptyUtil.isNoEmpty(beneficiary)){
                filterList.add(new QFilter("applyorg","in",beneficiary));
            }
        }
        if(EmptyUtil.isNoEmpty(finorginfo)){
            // The chosen institutions are reduced to their ids for an "in" condition.
            List<Long> ids = finorginfo.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("finorginfo", "in", ids));
        }
        // 时间范围
        String startDate = (String)paramMap.get("filter_startdate");
        if(EmptyUtil.isNotEmpty(startDate)){
            // The helper builds the startdate range from the range option stored under
            // startdateranges in paramMap.
            filterList.add(GmReportHelper.buildDateRangesFilter(startDate,"startdate","startdateranges", paramMap));
        }
        GmReportHelper.dealFilter(filterList, "currency.id",currency);
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // 已撤销
        boolean hasCanceled = (Boolean)paramMap.get("filter_hascanceled");
        // 已索偿
        boolean hasClaimed = (Boolean)paramMap.get("filter_hasclaimed");
        Date filtercutoffdate = (Date)paramMap.get("filter_cutoffdate");
        // 处理截止时间
        if(EmptyUtil.isNoEmpty(filtercutoffdate)){
            QFilter startdateFilter = new QFilter("startdate", "<=", filtercutoffdate);// 开立日期<=截止日期
            QFilter claimdateFilter = new QFilter("claimdate", ">=", filtercutoffdate).or(new QFilter("claimdate", "is null",null));// 索偿日期>=截止日期 或 索偿日期为空
            QFilter canceldateFilter = new QFilter("canceldate", ">=", filtercutoffdate).or(new QFilter("canceldate", "is null",null));// 撤销日期>=截止日期 或 撤销日期为空
            filterList.add(startdateFilter.and(claimdateFilter).and(canceldateFilter));// 开立日期<=截止日期且（索偿日期>=截止日期 或 索偿日期为空） 且（撤销日期>=截止日期 或 撤销日期为空）
        }
        boolean lookUpDetail = (Boolean)paramMap.get("lookupdetail");
        // The summary view uses an exclusion list, so any status not listed passes. With both
        // flags set, only registering letters are removed.
        if(!lookUpDetail){
            // 默认 不查明细时，已索偿，已撤销，登记中过滤
            List<String> bizStatus = new ArrayList<>();
            bizStatus.add(BizStatusEnum.CLAIMED.getValue());
            bizStatus.add(BizStatusEnum.CANCELLED.getValue());
            bizStatus.add(BizStatusEnum.REGISTERING.getValue());
            if(hasClaimed){
                bizStatus.remove(BizStatusEnum.CLAIMED.getValue());// 包含已索偿
            }
            if(hasCanceled){
                bizStatus.remove(BizStatusEnum.CANCELLED.getValue());// 包含已撤销
            }
            filterList.add(new QFilter("bizstatus", "not in", bizStatus));
        }else{
            // The detail view uses an inclusion list: registered letters, plus claimed or
            // cancelled ones when flagged. Any other status, registering included, is left out.
            List<String> bizStatus = new ArrayList<>();
            bizStatus.add(BizStatusEnum.REGISTERED.getValue());
            if(hasClaimed){
                bizStatus.add(BizStatusEnum.CLAIMED.getValue());// 包含已索偿
            }
            if(hasCanceled){
                bizStatus.add(BizStatusEnum.CANCELLED.getValue());// 包含已撤销
            }
            filterList.add(new QFilter("bizstatus", "in", bizStatus));
        }
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> fields = new ArrayList<>();
        // Both the amount and its amount_report counterpart are summed in subtotal rows.
        fields.add("amount");
        fields.add("amount_report");
        return fields;
    }

    @Override
    public String sumNameField() {
        String bizType = (String)paramMap.get("filter_biztype");
        if("send".equals(bizType)){
            return "applyorgtext";
        }else{
            return "beneficiarytext";
        }
    }

    @Override
    public List<String> groupFields() {
        // Builds a new mutable list from groupString, so callers may change it without affecting
        // the field.
        return Arrays.asList(groupString.split(",")).stream().collect(Collectors.toList());
    }

    @Override
    public List<String> amountFields() {
        List<String> fields = new ArrayList<>();
        fields.add("amount");
        fields.add("amount_report");
        return fields;
    }

    @Override
    public String customFields() {
        // No columns are added beyond those queried.
        return "";
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        String bizType = (String)paramMap.get("filter_biztype");
        if("send".equals(bizType)){
            return Pair.of("applyorg", "applyorgtext");
        }else {
            return Pair.of("beneficiary", "beneficiarytext");
        }
    }
}
