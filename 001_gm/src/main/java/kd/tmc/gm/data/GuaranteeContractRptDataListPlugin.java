/*
 * Builds the data set for a guarantee contract statistics report. Audited, open contract guarantor
 * entries are queried with the user's filters, and each entry gets a liability amount from audited
 * guarantee usages. Amounts are converted to the statistic currency, scaled by the chosen unit,
 * and grouped by the dimensions named in filter_statdim. query calls init first; init fills
 * paramMap, groupString, orderString, statCurrency and filterList, which every later step reads.
 * When currency is a dimension, or the dimension is guarantee alone, a flat list with optional
 * subtotal and total rows is returned. The single dimensions guaranteeorg and creditor instead
 * become a tree split by counterparty type.
 */
package kd.tmc.gm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.constant.GmReportResConst;
import kd.tmc.gm.helper.GmReportHelper;

/**
 * Report data plugin whose state is rebuilt by init at the start of each query, so the private
 * helpers may only run after init.
 */
public class GuaranteeContractRptDataListPlugin extends AbstractTmcListDataPlugin {
    /**
     * Query parameters, with custom parameters laid over them; the helpers read filter_statdim,
     * filter_istotal, filter_statcurrency, filter_currencyunit, filter_orgview and filter_queryway
     * from here.
     */
    private Map<String, Object> paramMap = null;
    /**
     * Grouping columns: the dimensions followed by their text columns, e.g. creditor_currency
     * gives creditor,currency,creditortext,currencytext.
     */
    private String groupString = null;
    private String orderString = null;
    /**
     * Primary key of the statistic currency, written into each output row's statcurrency column.
     */
    private Long statCurrency = null;
    /**
     * Contract query filters; init appends to this list and queryBillData passes it to the query.
     */
    private final List<QFilter> filterList = new ArrayList<>(12);
    /**
     * Reads one row per guarantor entry of a contract, so a contract with several guarantors
     * yields several rows that share one id.
     */
    private static final String GUARANTEECONTRACT_FIELDS =
        "id,bizdate,org,entry_guaranteeorg.a_guaranteeorg as guaranteeorg,entry_guaranteeorg.a_guaranteeorgtext as guaranteeorgtext," +
        "creditor,entry_guaranteeorg.a_guaranteetype as guaranteetype,creditortype,creditortext,guarantee,guarantee.name as guaranteetext," +
        "currency,currency.name currencytext,entry_guaranteeorg.a_gamount as amount,entry_guaranteeorg.a_gratio as ratio";
    /**
     * Columns kept from the bill rows when they are joined with exchange rates in groupByStatdim.
     */
    private static final String TOTAL_FIELDS = "org,guaranteeorg,creditor,guarantee,guaranteeorgtext,creditortext,currency,guaranteetext,currencytext";
    /**
     * Organization view used when filter_orgview is empty.
     */
    private static final Long DEFAULTORGVIEWID = 8L;
    private static final String TOTAL_ORG = "org";
    private static final String TOTAL_BANK = "bank";
    private static final String TOTAL_NOTBANK = "notbank";
    private static final String TOTAL_CUSTOM = "custom";
    private static final String TOTAL_OTHER = "other";

    /**
     * Returns the raw bill data unchanged when nothing matches, so the grouping code never runs on
     * an empty set.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) {
        init(param);
        DataSet billDataSet = queryBillData();
        // isEmpty is checked on a copy, as elsewhere in this class, so billDataSet itself can
        // still be passed on.
        if (billDataSet.copy().isEmpty()) {
            return billDataSet;
        }
        if (needTreeList()) {
            return handleTreeDataSet(billDataSet);
        } else {
            return handleListDataSet(billDataSet);
        }
    }
    /**
     * Flat report: one row per dimension group, whose rowid is the largest contract id in the
     * group, with sumlevel 0 and pid 0.
     */
    private DataSet handleListDataSet(DataSet billDataSet) {
        boolean isTotal = (Boolean) paramMap.get("filter_istotal");
        DataSet groupDataSet = groupByStatdim(billDataSet);
        groupDataSet = groupDataSet.select("id rowid,amount,dutyamount,amount_report,dutyamount_report,'" + GmReportResConst.getGmReportResConst16()
            + "' detail," + groupString);
        groupDataSet = addFields(groupDataSet, "0");
        // Subtotal and grand total rows are added only when filter_istotal is set.
        if (isTotal) {
            groupDataSet = sumDataSet(groupDataSet);
        }
        String statDim = (String)paramMap.get("filter_statdim");
        String select = "amount_report,dutyamount_report,rowid,'0' pid,sumlevel,'" + GmReportResConst.getGmReportResConst16() + "' detail," + groupString;
        DataSet allDataSet;
        // The original-currency amount and dutyamount columns are kept only when currency is a
        // grouping dimension, so each row then holds a single currency.
        if(statDim.contains("currency")){
            allDataSet = groupDataSet.select("amount,dutyamount," + select);
        }else{
            allDataSet = groupDataSet.select(select);
        }
        return allDataSet.addField(String.valueOf(statCurrency), "statcurrency");
    }
    /**
     * Adds subtotal rows at sumlevel 1 for each dimension prefix, then one grand total row at
     * sumlevel 2 with a fresh rowid.
     */
    private DataSet sumDataSet(DataSet dataSet) {
        List<String> sumFields = sumFields();
        DataSet subSumDataSet = genSubTotalDataSet(dataSet, sumFields);
        DataSet sumDataSet = GmReportHelper.genTotalDataSet(dataSet, sumFields, null, getTotalField(),
                GmReportResConst.getGmReportResConst14());
        sumDataSet = sumDataSet.updateFields(new String[]{"sumlevel", "rowid", "statcurrency"},
                new String[]{"2", String.valueOf(DBServiceHelper.genGlobalLongId()), String.valueOf(statCurrency)});
        return subSumDataSet.union(sumDataSet);
    }
    /**
     * Appends the statcurrency column and a constant sumlevel column, e.g. 0 for detail rows.
     */
    private DataSet addFields(DataSet dataSet, String sumLevel) {
        return dataSet.addFields(new String[]{String.valueOf(statCurrency), sumLevel}, new String[]{"statcurrency", "sumlevel"});
    }
    /**
     * For a statdim of n dimensions, loops n-1 times and adds subtotals grouped on ever shorter
     * prefixes. Example: guaranteeorg_creditor_currency first groups on guaranteeorg and creditor,
     * then on guaranteeorg. A single dimension returns the input unchanged.
     */
    private DataSet genSubTotalDataSet(DataSet billDataSet, List<String> sumFields) {
        String[] dimensions = ((String)paramMap.get("filter_statdim")).split("_");
        int dimensionLength = dimensions.length;
        DataSet subTotalDs = billDataSet.copy();
        if (dimensionLength >= 2) {
            for (int i = 0; i < dimensionLength -1; i++) {
                // Each pass totals the previous pass's subtotal rows rather than the detail rows;
                // the sums are the same because the groups nest.
                List<String> groups = getSubGroups(i);
                subTotalDs = GmReportHelper.genTotalDataSet(subTotalDs, sumFields, groups, getTotalField(),
                        GmReportResConst.getGmReportResConst15());
                subTotalDs = subTotalDs.updateField("sumlevel", "1");
                // The row meta is captured once, outside the map function, so the mapped rows keep
                // exactly these columns.
                RowMeta newRowMetas = subTotalDs.copy().getRowMeta();
                // Gives every subtotal row its own global id as rowid, keeping rowids distinct
                // across the rows unioned below.
                subTotalDs = subTotalDs.map(new MapFunction() {
                    public Object[] map(Row row) {
                        List<Object> rowInfo = new ArrayList<>();
                        for(String fieldName:newRowMetas.getFieldNames()) {
                            if("rowid".equals(fieldName)) {
                                rowInfo.add(DBServiceHelper.genGlobalLongId());
                            } else {
                                rowInfo.add(row.get(fieldName));
                            }
                        }
                        return rowInfo.toArray();
                    }
                    public RowMeta getResultRowMeta() {
                        return newRowMetas;
                    }
                });
                // Subtotals are merged into the running result and re-sorted on the current prefix
                // after every pass.
                billDataSet = billDataSet.union(subTotalDs).orderBy(getSubOrderBy(i));
            }
        }
        return billDataSet;
    }


    /**
     * Returns the first n-level-1 dimensions. With three dimensions, level 0 gives the first two
     * and level 1 gives the first one.
     */
    private String[] getSubOrderBy(int level) {
        String dimension = (String)paramMap.get("filter_statdim");
        String[] dimensions = dimension.split("_");
        // genSubTotalDataSet only passes levels up to n-2, so this branch is not reached from
        // there.
        if(dimensions.length < level) {
            return dimensions;
        }
        String[] orders = new String[dimensions.length - level - 1];
        System.arraycopy(dimensions, 0, orders, 0, dimensions.length - level - 1);
        return orders;
    }
    /**
     * Column that receives the total caption: the first dimension plus text, e.g.
     * creditor_currency gives creditortext.
     */
    private String getTotalField() {
        String dimension = (String)paramMap.get("filter_statdim");
        String[] split = dimension.split("_");
        return split[0] + "text";
    }
    /**
     * Builds the group columns for subtotal level i: each of the first n-level-1 dimensions
     * together with its text column.
     */
    private List<String> getSubGroups(int level) {
        String[] dimensions = ((String)paramMap.get("filter_statdim")).split("_");
        List<String> groups = new ArrayList<>(3);
        for (int i = 0; i < dimensions.length - level - 1; i++) {
            groups.add(dimensions[i]);
            groups.add(dimensions[i] + "text");
        }
        return groups;
    }

    /**
     * A tree is used only when currency is not a dimension and the dimension is not guarantee
     * alone.
     */
    private boolean needTreeList() {
        String dimensions = (String) paramMap.get("filter_statdim");
        return !dimensions.contains("currency") && !dimensions.equals("guarantee");
    }
    /**
     * Only the exact values guaranteeorg and creditor get a tree. Any other tree-eligible
     * dimension returns the bill rows as queried, without grouping.
     */
    private DataSet handleTreeDataSet(DataSet dataSet) {
        String statdim = (String) paramMap.get("filter_statdim");
        if ("guaranteeorg".equals(statdim)) {
            return handleTreeDataSet(dataSet, "guaranteeorg", "guaranteetype");
        } else if ("creditor".equals(statdim)) {
            return handleTreeDataSet(dataSet, "creditor", "creditortype");
        }
        return dataSet;
    }
    /**
     * Splits rows by the counterparty type column (guaranteetype or creditortype) into five parts.
     * Each part is built separately and tagged with sort 0 to 4 so that organizations, banks,
     * other financial institutions, partners and other counterparties appear in that order. Rows
     * of any other type appear in no part but still count in the grand total, which is computed
     * from all rows.
     */
    private DataSet handleTreeDataSet(DataSet dataSet, String idField, String filterField) {
        boolean isTotal = (Boolean) paramMap.get("filter_istotal");
        DataSet ds = dataSet.copy();
        // bos_org and tmc_org rows are treated together as internal organizations.
        DataSet orgDs = ds.filter(filterField + "='bos_org' or " + filterField + "='tmc_org'");
        DataSet bankDs = ds.filter(filterField + "='tmc_bank'");
        DataSet finOrgDs = ds.filter(filterField + "='tmc_otherbank'");
        DataSet customDs = ds.filter(filterField + "='bd_bizpartner'");
        DataSet otherDs = ds.filter(filterField + "='other'");
        String type = GmReportHelper.getType(idField);
        DataSet bankTreeDs = createBankTree(groupByStatdim(bankDs), statCurrency, idField, type).addField("1", "sort");
        DataSet finOrgTreeDs = createFinOrgTree(groupByStatdim(finOrgDs), statCurrency, idField, type).addField("2", "sort");
        DataSet orgTreeDs = dealBillDataSetByOrg(groupByStatdim(orgDs), idField, GuaranteeTypeEnum.ORG.getValue(), "10000", type).addField("0", "sort");
        DataSet customListDs = getCustom(customDs, type, GuaranteeTypeEnum.PARTNER.getValue()).addField("3", "sort");
        DataSet otherListDs = getCustom(otherDs, type, GuaranteeTypeEnum.OTHER.getValue()).addField("4", "sort");
        // sort exists only to order the parts and is removed before returning.
        DataSet allDataSet = bankTreeDs.union(finOrgTreeDs).union(orgTreeDs).union(customListDs).union(otherListDs).orderBy(
            new String[]{"sort"}).removeFields(new String[]{"sort"});
        if (isTotal) {
            // Grand total over all rows, placed at the root with pid 0, level 1 and sumlevel 2.
            DataSet totalDs = GmReportHelper.genTotalDataSet(groupByStatdim(dataSet), sumFields(), null, getTotalField(),
                    GmReportResConst.getGmReportResConst14())
                .addField("0", "pid")
                .addField(String.valueOf(DBServiceHelper.genGlobalLongId()), "rowid")
                .addField("2", "sumlevel")
                .addField("1", "level")
                .addField("'0'", "isgroupnode")
                .addNullField("detail")
                .addNullField(type)
                .select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,detail," + type + "," + groupString);
            allDataSet = allDataSet.union(totalDs);
        }
        return allDataSet.addField(String.valueOf(statCurrency), "statcurrency");
    }
    /**
     * 删除不需要的树节点
     */
    private DataSet removeNoDataTreeDs(DataSet treeData) {
        treeData = removeNoDataTreeDs(treeData, Arrays.asList("amount_report", "dutyamount_report"));
        return treeData.removeFields(new String[]{"parentid"});
    }
    /**
     * Builds the organization part of the tree. Every org of the chosen view is left-joined with
     * the grouped bills, so orgs with no bills also appear until removeNoDataTreeDs runs. rowid
     * and positive pid are shifted by offset; e.g. with offset 10000, rowid 5 and pid 3 become
     * 10005 and 10003, while a root with pid 0 keeps pid 0.
     */
    private DataSet dealBillDataSetByOrg(DataSet billDataSet, String idField, String totalCaptionKey, String offset, String type) {
        // An empty part still gets the tree column layout so the later union lines up.
        if (billDataSet.copy().isEmpty()) {
            return emptyDataSet(billDataSet, type);
        }
        DynamicObject companyView = (DynamicObject) paramMap.get("filter_orgview");
        // A missing org view falls back to DEFAULTORGVIEWID.
        Long companyViewId = EmptyUtil.isNoEmpty(companyView) ? (Long) companyView.getPkValue() : DEFAULTORGVIEWID;
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(companyViewId);
        String[] fieldNames = billDataSet.getRowMeta().getFieldNames();
        DataSet ds = orgDateSet.leftJoin(billDataSet).on("rowid", idField)
            .select(new String[]{"rowid org", "orgname", "rowid + " + offset + " rowid", "case when pid > 0 then pid + " + offset + " else pid end pid",
                "isgroupnode", "level", "0 sumlevel"}, fieldNames)
            .finish().addField(String.valueOf(statCurrency), "statcurrency");
        // Both derived sets below work on the joined org tree; getSubDataSet gets a copy so ds
        // remains available for the total.
        DataSet subDataSet = getSubDataSet(ds.copy(), sumFields());
        DataSet sumDataSet = getSumDataSet(ds, "org,orgname," + groupString).addField("1", "subsort");
        sumDataSet = sumDataSet.union(subDataSet.select(sumDataSet.getRowMeta().getFieldNames()));
        // The org id and name become the dimension's own id and text columns,
        // guaranteeorg/guaranteeorgtext or creditor/creditortext, which stand in for groupString
        // in the select below.
        String orgColumns = "";
        if (groupString.contains("guaranteeorg")) {
            orgColumns = "org guaranteeorg,orgname guaranteeorgtext";
        } else if (groupString.contains("creditor")) {
            orgColumns = "org creditor,orgname creditortext";
        }
        // The type column of every org row holds totalCaptionKey, the organization guarantee type
        // value.
        String select = "rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,subsort,'"
            + GmReportResConst.getGmReportResConst16() + "' detail,'" + totalCaptionKey + "' " + type + "," + orgColumns;
        sumDataSet = sumDataSet.select(select);
        // Uses the removal helper declared above on the rolled-up tree, then orders the rows by
        // subsort.
        sumDataSet = removeNoDataTreeDs(sumDataSet)
                .orderBy(new String[]{"subsort"});
        boolean isTotal = (Boolean) paramMap.get("filter_istotal");
        // The part's own total is computed from ds and gets sumlevel 1, pid 0 and the TMCORG type.
        if (isTotal) {
            DataSet totalDs = GmReportHelper.genTotalDataSet(ds, sumFields(), null, getTotalField(),
                    GmReportHelper.getTotalCaption(totalCaptionKey))
                .updateField("isgroupnode", "'0'")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0")
                .updateField("sumlevel", "1")
                .addNullField("detail")
                .addField("'" + GuaranteeTypeEnum.TMCORG.getValue() + "'", type)
                .addField("1", "subsort")
                .select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,subsort, detail,"
                    + type + "," + groupString);
            sumDataSet = sumDataSet.union(totalDs);
        }
        return sumDataSet.removeFields(new String[]{"subsort"});
    }
    /**
     * Collapses all partner rows, or all other-type rows, into a single total row at the root with
     * the type's caption. That row has level 1, sumlevel 0 and one generated rowid.
     */
    private DataSet getCustom(DataSet ds, String type, String guarantType) {
        long globaId = DBServiceHelper.genGlobalLongId();
        DataSet rows = groupByStatdim(ds);
        // Returns the empty layout when no rows remain after grouping.
        if (rows.copy().isEmpty()) {
            return  emptyDataSet(rows, type);
        }
        String totalCaption = GmReportHelper.getTotalCaption(guarantType);
        return GmReportHelper.genTotalDataSet(rows, sumFields(), null, getTotalField(),
                totalCaption)
            .addField(String.valueOf(globaId), "rowid")
            .addField("0", "pid")
            .addField("0", "sumlevel")
            .addField("1", "level")
            .addField("'0'", "isgroupnode")
            .addNullField("detail")
            .addField("'" + guarantType + "'", type)
            .select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,'"
                + GmReportResConst.getGmReportResConst16() + "' detail," + type + "," + groupString);
    }
    /**
     * Gives an empty part the same columns as the built parts so that unions do not fail; pid,
     * rowid and sumlevel are 0, level is 1 and detail and type are null.
     */
    private DataSet emptyDataSet(DataSet ds, String type) {
        return ds.addField("0", "pid")
            .addField("0", "rowid")
            .addField("0", "sumlevel")
            .addField("1", "level")
            .addField("'0'", "isgroupnode")
            .addNullField("detail")
            .addNullField(type)
            .select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,detail," + type + "," + groupString);
    }
    /**
     * Bank part: each bank creditor is attached to its bank category node, and the categories from
     * bd_bankcgsetting are added as tree nodes. getSumDataSet then rolls amounts up the tree.
     */
    private DataSet createBankTree(DataSet bankDs, Long tarCurrencyId, String idField, String type) {
        if (bankDs.copy().isEmpty()) {
            return emptyDataSet(bankDs, type);
        }
        // Duplicate bank ids collapse in the set, so each bank is looked up once.
        Set<Long> bankIds = getDataSetFieldIds(bankDs, idField);
        DataSet bdFinOrgInfoDs = GmReportHelper.getBdFinorgInfo(bankIds, "bank_cate");
        String[] fieldNames = bankDs.getRowMeta().getFieldNames();
        Set<Long> bankTypeIds = getDataSetFieldIds(bdFinOrgInfoDs, "pid");
        // Category rows carry the target currency and the root columns from
        // GmReportHelper.genRootTypeFileds, so they can be unioned with the bank rows.
        DataSet bankCgSettingDs = GmReportHelper.getBaseDataDs(bankTypeIds, "bd_bankcgsetting")
            .addField(String.valueOf(tarCurrencyId), "currency")
            .select(GmReportHelper.genRootTypeFileds(bankDs, groupString) + ",rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        // Bank rows keep their grouped columns and take their tree position (rowid, pid, level,
        // isgroupnode) and name from the bank info.
        DataSet creditorDs = bankDs.leftJoin(bdFinOrgInfoDs).on(idField, "id")
            .select(fieldNames, new String[]{"rowid", "name orgname", "pid", "isgroupnode", "level", "0 sumlevel"})
            .finish();
        DataSet bankTreeDs = creditorDs.union(bankCgSettingDs);
        DataSet sumDataSet = getSumDataSet(bankTreeDs, groupString);
        String select = "rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,'" + GmReportResConst.getGmReportResConst16()
            + "' detail,'tmc_bank' " + type+ "," + groupString;
        sumDataSet = sumDataSet.select(select);
        boolean isTotal = (Boolean) paramMap.get("filter_istotal");
        // The bank part's total gets sumlevel 1, pid 0 and the TMCBANK type.
        if (isTotal) {
            DataSet totalDs = GmReportHelper.genTotalDataSet(bankTreeDs, sumFields(), null, getTotalField(),
                    GmReportHelper.getTotalCaption(GuaranteeTypeEnum.TMCBANK.getValue()))
                .updateField("isgroupnode", "'0'")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0")
                .updateField("sumlevel", "1")
                .addNullField("detail")
                .addField("'" + GuaranteeTypeEnum.TMCBANK.getValue() + "'", type)
                .select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report, detail,"
                    + type + "," + groupString);
            return sumDataSet.union(totalDs);
        }
        return sumDataSet;
    }

    /**
     * Same build as createBankTree, for other financial institutions: finorgtype info,
     * bd_finorgtype nodes, type tmc_otherbank and total type TMCNOTBANK.
     */
    private DataSet createFinOrgTree(DataSet finorgDs, Long tarCurrencyId, String idField, String type) {
        if (finorgDs.copy().isEmpty()) {
            return emptyDataSet(finorgDs, type);
        }
        Set<Long> bankIds = getDataSetFieldIds(finorgDs, idField);
        DataSet bdFinOrgInfoDs = GmReportHelper.getBdFinorgInfo(bankIds, "finorgtype");
        String[] fieldNames = finorgDs.getRowMeta().getFieldNames();
        Set<Long> finTypeIds = getDataSetFieldIds(bdFinOrgInfoDs, "pid");
        DataSet finOrgTypeDs = GmReportHelper.getBaseDataDs(finTypeIds, "bd_finorgtype")
            .addField(String.valueOf(tarCurrencyId), "currency")
            .select(GmReportHelper.genRootTypeFileds(finorgDs, groupString) + ",rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        DataSet creditorDs =  finorgDs.leftJoin(bdFinOrgInfoDs).on(idField, "id")
            .select(fieldNames, new String[]{"rowid", "name orgname", "pid", "isgroupnode", "level", "0 sumlevel"})
            .finish();
        DataSet finOrgTreeDs = creditorDs.union(finOrgTypeDs);
        String select = "rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,'"
            + GmReportResConst.getGmReportResConst16() + "' detail,'tmc_otherbank' " + type + "," + groupString;
        DataSet sumDataSet = getSumDataSet(finOrgTreeDs, groupString);
        sumDataSet = sumDataSet.select(select);
        boolean isTotal = (Boolean) paramMap.get("filter_istotal");
        if (isTotal) {
            DataSet totalDs = GmReportHelper.genTotalDataSet(finOrgTreeDs, sumFields(), null, getTotalField(),
                    GmReportHelper.getTotalCaption(GuaranteeTypeEnum.TMCNOTBANK.getValue()))
                .updateField("isgroupnode", "'0'")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0")
                .updateField("sumlevel", "1")
                .addNullField("detail")
                .addField("'" + GuaranteeTypeEnum.TMCNOTBANK.getValue() + "'", type)
                .select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report, detail,"
                    + type + "," + groupString);
            return sumDataSet.union(totalDs);
        }
        return sumDataSet;
    }

    /**
     * Works on a copy, so treeData is still usable afterwards, e.g. for the part's total.
     */
    private DataSet getSumDataSet(DataSet treeData, String customFields) {
        return getSumDataSetByLevel(treeData.copy(), sumFields(),
            customFields);
    }

    /**
     * The two report-currency columns that every subtotal and total sums.
     */
    private List<String> sumFields() {
        List<String> fields = new ArrayList<>();
        fields.add("amount_report");
        fields.add("dutyamount_report");
        return fields;
    }

    /**
     * Collects the distinct long values of one column from a copy, leaving the caller's DataSet
     * for later use.
     */
    private Set<Long> getDataSetFieldIds(DataSet billDataSet, String field) {
        Set<Long> billIds = new HashSet<>();
        billDataSet.copy().forEach(o -> billIds.add(o.getLong(field)));
        return billIds;
    }
    /**
     * Converts each row into the statistic currency at the selected unit, then sums per
     * groupString group, keeping the largest id as the group's id.
     */
    private DataSet groupByStatdim(DataSet billDataSet) {
        if (EmptyUtil.isEmpty(billDataSet)) {
            return GmReportHelper.createEmptyDataSet();
        }
        // Exchange rates are fetched for the distinct currencies of these rows only.
        DataSet currencyDataSet = getExChangeDs(billDataSet);
        String unit = (String) paramMap.get("filter_currencyunit");
        String statDim = (String)paramMap.get("filter_statdim");
        // The unit value is written into the expressions as a divisor. Example: unit 10000, amount
        // 250000 and rate 0.5 give amount 25 and amount_report 12.5.
        DataSet exBillDataSet = billDataSet.leftJoin(currencyDataSet).on("currency","tarcurrency")
            .select(TOTAL_FIELDS.split(","), new String[]{"id", "tarcurrency", "rate",
                    String.format("amount/%s amount", unit), String.format("dutyamount/%s dutyamount", unit),
                    String.format("amount*rate/%s amount_report", unit),
                    String.format("dutyamount*rate/%s dutyamount_report", unit)}).finish();
        exBillDataSet = exBillDataSet.groupBy(groupString.split(","))
            .sum("amount").sum("amount_report")
            .sum("dutyamount").sum("dutyamount_report")
            .max("id").finish();
        // For creditor_currency, rows with creditor 0 are split off and merged across all
        // currencies into one row captioned with resource text 23. Only the report amounts are
        // summed there; amount, dutyamount and currency are null.
        if ("creditor_currency".equals(statDim)) {
            DataSet otherDs = exBillDataSet.filter("creditor=0");
            exBillDataSet = exBillDataSet.filter("creditor!=0");
            DataSet billGroup = exBillDataSet.groupBy(groupString.split(","))
                .sum("amount").sum("amount_report")
                .sum("dutyamount").sum("dutyamount_report")
                .max("id").finish();
            // Group columns that the creditor-0 row lacks, currencytext in this case, are added as
            // null fields.
            Object[] fields = Arrays.stream(groupString.split(",")).filter(o -> !"creditor".equals(o) && !"currency".equals(o) && !"creditortext".equals(o)).toArray();
            DataSet otherGroup = otherDs.groupBy(new String[]{"creditor"}).sum("amount_report").sum("dutyamount_report").max("id").finish()
                .addField("'" + GmReportResConst.getGmReportResConst23() + "'", "creditortext")
                .addNullField(new String[]{"amount", "dutyamount", "currency"});
            for(Object field : fields) {
                otherGroup = otherGroup.addNullField(String.valueOf(field));
            }
            // Reorders the creditor-0 row's columns to the main group's order so the union lines
            // up.
            otherGroup = otherGroup.select(billGroup.getRowMeta().getFieldNames());
            return billGroup.union(otherGroup);
        }
        return exBillDataSet;
    }
    /**
     * Asks for rates from every source currency of dataSet to the statistic currency at the
     * current date, not at the bill date. The last argument is true when the query way is by
     * organization.
     */
    private DataSet getExChangeDs(DataSet dataSet) {
        Long tarCurrencyId = (Long)((DynamicObject)paramMap.get("filter_statcurrency")).getPkValue();
        Long orgId = (Long) paramMap.get("org");
        DataSet currencyDataSet = dataSet.copy().groupBy(new String[]{"currency"}).finish();
        List<Long> currencyIdList = new ArrayList<>(16);
        currencyDataSet.copy().iterator().forEachRemaining(v-> currencyIdList.add(v.getLong("currency")));
        String queryWay = (String)paramMap.get("filter_queryway");
        return TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, tarCurrencyId, orgId,
                DateUtils.getCurrentDate(), ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay));
    }
    /**
     * Reads the filtered contract entries, then adds dutyamount for each entry: the contract's
     * summed converted debt balance times the entry's ratio over 100. Example: balance 1,000,000
     * and ratio 30 give 300,000.
     */
    private DataSet queryBillData() {
        DataSet guaranteeContracts = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteecontract", "gm_guaranteecontract",
            GUARANTEECONTRACT_FIELDS, filterList.toArray(new QFilter[0]), orderString).distinct();
        // The usage query and join run only when contracts were found, which is the only case in
        // which query goes on to use dutyamount.
        if(!guaranteeContracts.copy().isEmpty()){
            Set<Long> ids = new HashSet<>(16);
            for (Row guaranteeContract : guaranteeContracts.copy()) {
                ids.add((Long) guaranteeContract.get("id"));
            }
            // Usages are counted only if audited and not sourced from cfm_creditlimit.
            QFilter[] qFilters = new QFilter[] { new QFilter("gsrcbilltype","!=","cfm_creditlimit"),
                    new QFilter("gcontract.id", "in", ids), new QFilter("billstatus", "=",
                    BillStatusEnum.AUDIT.getValue())};
            DataSet guaranteeUse = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteeuse", "gm_guaranteeuse",
                "gcontract.id gcontractid,gexchrate*gdebtbalance gdebtbalance", qFilters, null);
            // Sums the balances per contract, so a contract with several usages joins as one row
            // and the guarantor entry rows are not multiplied.
            DataSet guaranteeUseGroup = guaranteeUse.groupBy(new String[]{"gcontractid"}).sum("gdebtbalance").finish();
            RowMeta rowMeta = guaranteeContracts.getRowMeta();
            // Entries whose contract has no matching usage get a null dutyamount from the left
            // join.
            guaranteeContracts = guaranteeContracts.leftJoin(guaranteeUseGroup).on("id", "gcontractid")
                    .select(rowMeta.getFieldNames(),
                            new String[]{"gdebtbalance*ratio/100 dutyamount"}
                            ).finish();
        }
        return guaranteeContracts;
    }
    /**
     * Must run first in query. It sets up the grouping strings and the statistic currency, and
     * appends the contract filters to filterList.
     */
    private void init(ReportQueryParam reportQueryParam) {
        paramMap = transQueryParam(reportQueryParam);
        // Custom parameters overwrite same-named query parameters.
        paramMap.putAll(reportQueryParam.getCustomParam());
        FilterInfo filters = reportQueryParam.getFilter();
        statCurrency = (Long)((DynamicObject)paramMap.get("filter_statcurrency")).getPkValue();
        StringBuilder  group = new StringBuilder();
        String dimension = (String)paramMap.get("filter_statdim");
        // Dimensions in filter_statdim are joined by underscores; here they become comma-separated
        // group columns, each followed by its text column.
        group.append(dimension.replaceAll("_", ","));
        String[] dimensions = dimension.split("_");
        for (String s : dimensions) {
            group.append(',').append(s).append("text");
        }
        groupString = group.toString();
        orderString = dimension.replaceAll("_", ",");

        DynamicObjectCollection guarantees = (DynamicObjectCollection)paramMap.get("filter_guarantee");
        FilterItemInfo cutOffDate = filters.getFilterItem("filter_cutoffdate");
        FilterItemInfo currency = filters.getFilterItem("filter_currency");
        // Restricts to the selected guarantees by primary key, but only when some are selected.
        if(EmptyUtil.isNoEmpty(guarantees)) {
            filterList.add(new QFilter("guarantee","in",guarantees.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        // Passes contracts whose begindate is null, or, when a cutoff date is given, whose
        // begindate is on or before it.
        QFilter qFilter = QFilter.isNull("begindate");
        if(EmptyUtil.isNoEmpty(cutOffDate.getValue())){
            Date filterCutOffDate = (Date) cutOffDate.getValue();
            qFilter.or(new QFilter("begindate", "<=", filterCutOffDate));
        }
        filterList.add(qFilter);
        List<Long> orgIds = (List<Long>)paramMap.get("filter_org");
        GmReportHelper.getOrgFilter(orgIds, filterList);
        GmReportHelper.getGuaranFilter(paramMap, filterList);
        GmReportHelper.dealFilter(filterList, "currency.id", currency);
        // Only audited contracts whose bizstatus is not closed are reported.
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filterList.add(new QFilter("bizstatus", "!=", "closed"));
    }
}
