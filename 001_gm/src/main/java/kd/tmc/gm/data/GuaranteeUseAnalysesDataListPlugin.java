/*
 * Builds a report of audited guarantee contracts, each joined with the audited guarantee-use
 * records that draw on it, plus the share of debt balance each row's guarantor bears. queryDataSet
 * first calls init, which turns the report filter panel into two filter lists held in fields.
 * queryBillData then queries contracts with the first list, adds the found contract ids to the
 * second list, and queries and joins the use records. The contract query must come first, because
 * the use filter depends on its ids. The overrides name the currency, amount and subtotal columns
 * used by the base tree report.
 */
package kd.tmc.gm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.helper.GmReportHelper;

public class GuaranteeUseAnalysesDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Filters on gm_guaranteecontract; only init fills this list, and queryBillData reads it for
     * the contract query.
     */
    private final List<QFilter> guaContractFilterList = new ArrayList<>(16);
    /**
     * Filters on gm_guaranteeuse. init adds the ratio and settled condition, and queryBillData
     * appends the source type, contract id and audit conditions after the contract query.
     */
    private final List<QFilter> guaUseFilterList = new ArrayList<>(16);

    /**
     * The entry_guaranteeorg columns give one row per guarantor entry, so one contract can appear
     * in several rows. g_ratio is a percentage used later to derive g_dutyamount.
     */
    private static final String GUARANTEECONTRACT_FIELDS =
            "id gid," +
                    "billno g_billno," +
                    "entry_guaranteeorg.a_guaranteeorgtext g_guaranteeorgtext," +
                    "guaranteedorgtext g_guaranteedorgtext," +
                    "creditortext g_creditortext," +
                    "reguaranteetype g_reguaranteetype," +
                    "guaranteeway g_guaranteeway," +
                    "guarantee.name as g_guaranteetext," +
                    "currency g_currency," +
                    "currency.name g_currencytext," +
                    "entry_guaranteeorg.a_gamount g_amount," +
                    "entry_guaranteeorg.a_gratio as g_ratio," +
                    "begindate g_begindate," +
                    "enddate g_enddate";



    /**
     * u_gdebtbalance is converted at query time by multiplying the balance by gexchrate. u_gstatus
     * is C for a zero ratio, B for a zero balance, and A otherwise.
     */
    private static final String GUARANTEEUSE_FIELDS =
                    "gsrcbillid uid," +
                    "gsrcbillno u_billno," +
                    "gcontract.id gcontractid," +
                    "gdebtamount u_gdebtamount," +
                    "gdebtbalance*gexchrate u_gdebtbalance," +
                    "gsrcbilltype u_gsrcbilltype," +
                    "gcparty u_gcparty," +
                    "gdebtcurrency u_gdebtcurrency," +
                    "gdebtcurrency.name u_gdebtcurrencytext," +
                    "gdebtstartdate u_gdebtstartdate," +
                    "gdebtenddate u_gdebtenddate," +
                    "case when gratio = 0 then 'C' " +
                    "when gdebtbalance = 0 then 'B' " +
                    "else 'A' end u_gstatus";




    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        init(param);
        // 合并读取担保信息
        return queryBillData();
    }


    private DataSet queryBillData(){
        // 查询担保合同
        DataSet guaranteeContracts = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteecontract", "gm_guaranteecontract", GUARANTEECONTRACT_FIELDS, guaContractFilterList.toArray(new QFilter[0]), "createtime desc,id");
        // Drops rows that repeat exactly, which the per-entry columns can produce.
        guaranteeContracts = guaranteeContracts.distinct();
        // Tests a copy so the set itself is still unread for the loop and joins. With no
        // contracts, the use query is skipped and every row gets g_dutyamount 0.
        if(!guaranteeContracts.copy().isEmpty()){
            Set<Long> ids = new HashSet<>(16);
            for(Row guaranteeContract : guaranteeContracts.copy()){
                // Collects contract ids into a set, so a contract repeated by several guarantor
                // rows is added once.
                ids.add((Long) guaranteeContract.get("gid"));
            }
            // Leaves out use records whose source bill type is cfm_creditlimit.
            guaUseFilterList.add(new QFilter("gsrcbilltype","!=","cfm_creditlimit"));
            guaUseFilterList.add(new QFilter("gcontract.id","in",ids));
            // 只读取审核后的数据
            guaUseFilterList.add(new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue()));

            // 查询担保使用  分组求和
            DataSet guaranteeUse = QueryServiceHelper.queryDataSet(this.getClass().getName()+ "gm_guaranteeuse", "gm_guaranteeuse", GUARANTEEUSE_FIELDS, guaUseFilterList.toArray(new QFilter[0]), null);
            // Sums the converted balance per contract and source bill. A copy is grouped because
            // guaranteeUse itself is joined again below.
            DataSet guaranteeUseGroup = guaranteeUse.copy().groupBy(new String[]{"gcontractid", "uid"}).sum("u_gdebtbalance").finish();
            guaranteeUseGroup = guaranteeUseGroup.select("gcontractid,uid,u_gdebtbalance");
            // 合并
            RowMeta rowMeta = guaranteeContracts.getRowMeta();
            RowMeta urowMeta = guaranteeUse.getRowMeta();

            // A left join keeps contracts with no use rows, leaving their u_ columns empty. A
            // contract with several use rows is repeated once per row.
            guaranteeContracts = guaranteeContracts.leftJoin(guaranteeUse).on("gid", "gcontractid").select(rowMeta.getFieldNames(),urowMeta.getFieldNames()).finish();

            // Matches the summed balance for the same contract and source bill and derives
            // g_dutyamount as balance × g_ratio / 100. For example, a summed balance of 1000 with
            // ratio 40 gives 400.
            guaranteeContracts = guaranteeContracts.leftJoin(guaranteeUseGroup).on("gid", "gcontractid").on("uid","uid").select(guaranteeContracts.getRowMeta().getFieldNames(),new String[]{"u_gdebtbalance*g_ratio/100 g_dutyamount"}).finish();
        }else {
            // Adds the column as a constant, so the result still carries the g_dutyamount field
            // that the overrides name.
            guaranteeContracts = guaranteeContracts.addField("0","g_dutyamount");
        }
        return guaranteeContracts;
    }

    private void init(ReportQueryParam reportQueryParam){
        FilterInfo filters = reportQueryParam.getFilter();
        FilterItemInfo guarantees = filters.getFilterItem("filter_guarantee");
        FilterItemInfo beginDate = filters.getFilterItem("filter_begindate");
        FilterItemInfo cutOffDate = filters.getFilterItem("filter_cutoffdate");
        FilterItemInfo currency = filters.getFilterItem("filter_currency");
        FilterItemInfo closed = filters.getFilterItem("filter_closed");
        FilterItemInfo settled = filters.getFilterItem("filter_settled");
        FilterItemInfo outGroup = filters.getFilterItem("filter_outgroup");
        // Filters by guarantee only when some are picked; the picked objects are reduced to their
        // primary keys.
        if(EmptyUtil.isNoEmpty(guarantees.getValue())){
            DynamicObjectCollection guaranteesColl = (DynamicObjectCollection) guarantees.getValue();
            guaContractFilterList.add(new QFilter("guarantee","in",guaranteesColl.stream().map( DataEntityBase::getPkValue).toArray()));
        }
        // 处理时间过滤
        guaContractFilterList.add(GmReportHelper.getDateFilter(beginDate,cutOffDate));
        // 处理组织过滤
        List<Long> queryOrgIds = getQueryOrgIds(reportQueryParam);
        // The helper appends org conditions to the list itself rather than returning a filter.
        GmReportHelper.getOrgFilter(queryOrgIds,guaContractFilterList);
        // 处理币种过滤
        GmReportHelper.dealFilter(guaContractFilterList,"currency",currency);
        guaContractFilterList.add(new QFilter("billstatus", "=",BillStatusEnum.AUDIT.getValue()));
        // The closed, settled and outgroup items must hold Booleans, since unboxing null throws.
        // Closed contracts are excluded unless they are requested.
        if(!(Boolean)closed.getValue()) {
            guaContractFilterList.add(new QFilter("bizstatus", "!=", GuaConBizStatusEnum.CLOSED.getValue()));
        }
        // 不含集团外时，过滤其他及合作方担保
        if(!(Boolean)outGroup.getValue()){
            guaContractFilterList.add(new QFilter("entry_guaranteedorg.b_reguaranteetype", "not in", new String[]{GuaranteeTypeEnum.OTHER.getValue(), GuaranteeTypeEnum.PARTNER.getValue()}));
        }

        // 过滤已结清担保合同
        if(!(Boolean)settled.getValue()){
            guaUseFilterList.add(new QFilter("gratio", "!=", 0).and("gdebtbalance", "!=", 0));
        }else {
            guaUseFilterList.add(new QFilter("gratio", "!=", 0));
        }
    }

    @Override
    protected String getCurrencyField() {
        return "g_currency";
    }

    @Override
    protected List<String> orinalAmountField() {
        // Columns whose amounts are in their own currency. g_dutyamount is listed because it is
        // derived from u_gdebtbalance and g_ratio.
        return Arrays.asList("g_amount", "g_dutyamount", "u_gdebtamount", "u_gdebtbalance");
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> fields = new ArrayList<>();
        // Only the _report duty amount is summed; this class selects no column by that name
        // itself.
        fields.add("g_dutyamount_report");
        return fields;
    }

    @Override
    public String sumNameField() {
        // The guarantor org text column carries the subtotal label.
        return "g_guaranteeorgtext";
    }



}
