/*
 * Builds query filters and Algo data sets for guarantee reports. It turns report filter items and
 * parameter maps into QFilter conditions on org, guarantor, guaranteed party, creditor and date.
 * It also queries base data as tree-node rows and derives total or root rows from a business
 * DataSet. Every method is static and holds no state, so calls need no order. getGuaranFilter
 * combines getTypeFilter and getBaseIds, and genTotalDataSet groups a copy of its input and
 * rebuilds the input's column layout.
 */
package kd.tmc.gm.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.constant.GmReportResConst;

import org.apache.commons.lang3.StringUtils;

public class GmReportHelper extends AbstractReportFormPlugin {

    public static final String COMMA_SEPARATOR = ",";
    public static final String UNDERLINE_SEPARATOR = "_";

    /**
     * Returns bd_finorginfo rows for bankIds as tree nodes, with parentField exposed as pid. A row
     * whose pid is 0 gets isgroupnode '1' and level 1; a row with pid 57 gets '0' and level 2.
     */
    public static DataSet getBdFinorgInfo(Set<Long> bankIds, String parentField) {
        return QueryServiceHelper.queryDataSet("getBdFinorgInfo",
                "bd_finorginfo",
                "id, id rowid,name," + parentField +" pid",
                new QFilter[]{new QFilter("id", QCP.in, bankIds)}, null)
                .addField("case when pid=0 then '1' else '0' end ", "isgroupnode")
                .addField("case when pid=0 then 1 else 2 end ", "level");
    }

    /**
     * Returns the rows of entityName whose ids are in bankTypeIds with the same columns as
     * getBdFinorgInfo. Every row is forced to be a root group node: pid 0, isgroupnode '1', level
     * 1.
     */
    public static DataSet getBaseDataDs(Set<Long> bankTypeIds, String entityName) {
        return QueryServiceHelper.queryDataSet("getBankcgSetting",
                        entityName,
                        "id, id rowid,name,0 pid",
                        new QFilter[]{new QFilter("id", QCP.in, bankTypeIds)}, null)
                .addField("'1'", "isgroupnode")
                .addField("1", "level");
    }

    /**
     * Appends at most one condition on property, and nothing when the filter value is empty. A
     * DynamicObject matches on its primary key; a String or any other value matches on the raw
     * value.
     */
    public static void dealFilter(List<QFilter> qFilters, String property, FilterItemInfo filterItemInfo) {
        if (EmptyUtil.isNoEmpty(filterItemInfo.getValue())) {
            if (filterItemInfo.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) filterItemInfo.getValue();
                // One selected object gives an equality test on its id. Several go into a set, so
                // duplicate ids collapse before the in condition.
                if(col.size() == 1)
                    qFilters.add(new QFilter(property,"=", col.get(0).getLong("id")));
                else {
                    Set<Long> ids = new HashSet<>(col.size());
                    for (int i = 0; i < col.size(); i++) {
                        ids.add(col.get(i).getLong("id"));
                    }
                    qFilters.add(new QFilter(property, QCP.in, ids));
                }
            } else if (filterItemInfo.getValue() instanceof DynamicObject) {
                qFilters.add(new QFilter(property, "=", ((DynamicObject) filterItemInfo.getValue()).getPkValue()));
            } else if (filterItemInfo.getValue() instanceof String) {
                qFilters.add(new QFilter(property, "=", filterItemInfo.getValue()));
            } else {
                qFilters.add(new QFilter(property, "=", filterItemInfo.getValue()));
            }
        }
    }

    /**
     * Returns null when val is empty, and getGuaranFilter adds that result to its list as it is.
     * Only the TMCORG value is widened, so that it matches both ORG and TMCORG entries.
     */
    public static QFilter getTypeFilter(String prop, Object val) {
        if(EmptyUtil.isNoEmpty(val)) {
            if(GuaranteeTypeEnum.TMCORG.getValue().equals(val)) {
                return new QFilter(prop, QCP.in, new Object[] {GuaranteeTypeEnum.ORG.getValue(), val});
            }
            return new QFilter(prop, QCP.in, val);
        }
        return null;
    }

    /**
     * Builds a comma-separated select list, in column order, that fills a root row. Long and
     * BigDecimal columns become 0, and string columns whose name occurs in groupString read the
     * source name column. Other strings become '' and all other types become NULL. The test is a
     * substring match: columns id (Long), orgname, remark (String) and a date column with
     * groupString "orgname" give "0 id,name orgname,'' remark,NULL as <date column>".
     */
    public static String genRootTypeFileds(DataSet dataSet, String groupString) {
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        DataType[] dataTypes = dataSet.getRowMeta().getDataTypes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataTypes.length; i++) {
            DataType dataType = dataTypes[i];
            String fieldName = fieldNames[i];
            if (dataType instanceof LongType || dataType instanceof BigDecimalType) {
                sb.append("0 ").append(fieldName);
            } else if (dataType instanceof StringType) {
                if (groupString.contains(fieldName)) {
                    sb.append("name ").append(fieldName);
                } else {
                    sb.append("'' ").append(fieldName);
                }
            } else {
                // Columns of any other type, such as dates, stay empty.
                sb.append("NULL as ").append(fieldName);
            }
            // The separator goes only between items, so the list has no trailing comma.
            if (i != dataTypes.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * 生成合计dataset（合并基本信息合计行）
     * @param bizDs 数据源
     * @param sumFields 需求合计的字段列表
     * @param groupFields 分组的字段列表
     * @param sumNameField 合计显示的字段
     * @param totalDesc 合计描述
     */
    public static DataSet genTotalDataSet(DataSet bizDs, List<String> sumFields, List<String> groupFields, String sumNameField, String totalDesc){

        // A null source or an empty sum list yields null instead of a total data set.
        if (bizDs == null || EmptyUtil.isEmpty(sumFields)) {
            return null;
        }
        // Grouping runs on a copy, so bizDs is left for the caller.
        DataSet dsTemp = bizDs.copy();
        String[] groupField = null;

        // groupField stays null when no group fields are given, and it is passed to groupBy as it
        // is.
        if(groupFields != null && groupFields.size() > 0 ){
            groupField = groupFields.toArray(new String[0]);
        }

        GroupbyDataSet gdsTemp = dsTemp.groupBy(groupField);

        for (String sumField: sumFields) {
            gdsTemp.sum(sumField);
        }
        List<String> selectField = new LinkedList<>();

        Field[] fields = bizDs.getRowMeta().getFields();

        // Rebuilds the original columns in their original order. A field in sumFields keeps its
        // summed value, even if it is also sumNameField, because that branch is tested first.
        // sumNameField shows the literal totalDesc, group fields compared after trimming keep
        // their value, and the rest become NULL.
        for (Field field: fields) {
            if (sumFields.contains(field.getName())){
                selectField.add(field.getName());
            } else if (field.getName().equals(sumNameField)){
                //合计
                selectField.add("'" + totalDesc + "' as "  +field.getName());
            } else if (groupFields != null && groupFields.contains(field.getName().trim())){
                //分组字段
                selectField.add(field.getName());
            } else {
                //其它字段填空
                selectField.add("NULL as " + field.getName());
            }
        }

        DataSet ds = gdsTemp.finish();
        // dutyamount is set to null on every total row, which overrides its sum if it was listed
        // in sumFields.
        return ds.select(String.join(",", selectField)).updateField("dutyamount","null");
    }

    /**
     * Maps an entity name to its total-row caption; bos_org and tmc_org share one caption. An
     * unknown name yields "", and a null name throws NullPointerException from the string switch.
     */
    public static String getTotalCaption(String type) {
        switch (type) {
            case "tmc_bank":
                return GmReportResConst.getGmReportResConst18();
            case "tmc_otherbank":
                return GmReportResConst.getGmReportResConst19();
            case "bos_org":
                return GmReportResConst.getGmReportResConst21();
            case "tmc_org":
                return GmReportResConst.getGmReportResConst21();
            case "bd_bizpartner":
                return GmReportResConst.getGmReportResConst22();
            case "other":
                return GmReportResConst.getGmReportResConst23();
        }
        return "";
    }

    /**
     * Maps a party field to the field holding its type. StringUtils.equals makes null input fall
     * through to "".
     */
    public static String getType(String type) {
        if (StringUtils.equals(type, "guaranteeorg")) {
            return "guaranteetype";
        } else if (StringUtils.equals(type, "creditor")) {
            return "creditortype";
        } else {
            return "";
        }
    }

    /**
     * The result has one string column named empty and no rows.
     */
    public static DataSet createEmptyDataSet() {
        // 创建一个行元数据实例
        RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
        // 创建一个空的 DataSet
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    /**
     * 构建快速时间段过滤项
     */
    public static QFilter buildDateRangesFilter(String rangeVal, String dateField, String rangeId, Map<String, Object> paramMap) {
        // Maps a quick range key to bounds around today. All ranges include both ends except
        // thisweek, and an unknown or empty key gives null.
        Date currentDate = DateUtils.getCurrentDate();
        QFilter qFilter = null;
        if(EmptyUtil.isNoEmpty(rangeVal)) {
            switch (rangeVal) {
                case "thismonth":
                    qFilter = new QFilter(dateField, ">=", DateUtils.getMinMonthDate(currentDate))
                            .and(new QFilter(dateField, "<=", DateUtils.getMaxMonthDate(currentDate)));
                    break;
                case "thisquarter":
                    qFilter = new QFilter(dateField, ">=", DateUtils.getFirstSeasonDate(currentDate))
                            .and(new QFilter(dateField, "<=", DateUtils.getLastSeasonDate(currentDate)));
                    break;
                case "thisyear":
                    qFilter = new QFilter(dateField, ">=", DateUtils.getFirstDayOfCurYear())
                            .and(new QFilter(dateField, "<=", DateUtils.getLastDayOfCurYear()));
                    break;
                case "nextmonth":
                    qFilter = new QFilter(dateField, ">=", DateUtils.getFirstDateOfNextMonth(currentDate))
                            .and(new QFilter(dateField, "<=", DateUtils.getLastDateOfNextMonth(currentDate)));
                    break;
                case "nextweek":
                    // Next week runs from next Monday through Monday plus six days, both ends
                    // included.
                    Date nextMonday = DateUtils.getNextWeekMonday(currentDate);
                    qFilter = new QFilter(dateField, ">=", nextMonday)
                            .and(new QFilter(dateField, "<=", DateUtils.getNextDay(nextMonday , 6)));
                    break;
                case "thisweek":
                    // This week is half-open: it ends just before next Monday, so it includes all
                    // of Sunday whatever the time part.
                    qFilter = new QFilter(dateField, ">=", DateUtils.getFirstDayOfWeek(currentDate))
                            .and(new QFilter(dateField, "<", DateUtils.getNextWeekMonday(currentDate)));
                    break;
                case "custom":
                    // Custom bounds come from paramMap keys built from rangeId; for example,
                    // rangeId "bizdate" reads bizdate_startdate and bizdate_enddate. Either bound
                    // may be missing, and with both missing the result stays null.
                    Date startDate = (Date) paramMap.get(rangeId + "_startdate");
                    if(startDate != null) {
                        qFilter = new QFilter(dateField, ">=", startDate);
                    }
                    Date endDate = (Date) paramMap.get(rangeId + "_enddate");
                    if(endDate != null) {
                        QFilter filter = new QFilter(dateField, "<=", endDate);
                        qFilter = qFilter == null ? filter : qFilter.and(filter);
                    }
                    break;
            }
        }
        return qFilter;
    }

    /**
     * Parses a comma-separated id string such as "12,34" into [12, 34]. An empty or non-numeric
     * piece makes Long.valueOf throw NumberFormatException, so callers check for emptiness first.
     */
    public static List<Long> getBaseIds(String idStr) {
        String[] split = idStr.split(COMMA_SEPARATOR);
        return Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * Keeps rows with no begindate, or with a begindate inside whichever of the two bounds is set.
     * With neither bound set, only rows without a begindate match.
     */
    public static QFilter getDateFilter(FilterItemInfo beginDateInfo, FilterItemInfo cutOffDateInfo) {
        QFilter beginDateFilter = QFilter.isNull("begindate");
        Date beginDate = (Date) beginDateInfo.getValue();
        QFilter dataFilter = null;
        if (EmptyUtil.isNoEmpty(beginDate)) {
            dataFilter = new QFilter("begindate", QCP.large_equals, beginDate);
        }
        Date endDate = (Date) cutOffDateInfo.getValue();
        if (EmptyUtil.isNoEmpty(endDate)) {
            QFilter qFilter = new QFilter("begindate", QCP.less_equals,endDate);
            if (dataFilter != null) {
                dataFilter.and(qFilter);
            } else {
                dataFilter = qFilter;
            }
        }
        if (dataFilter != null) {
            return beginDateFilter.or(dataFilter);
        } else {
            return beginDateFilter;
        }
    }

    /**
     * Adds nothing when orgIds is empty. Otherwise it adds one condition that matches a bill whose
     * org, any guarantor entry or any guaranteed entry is among orgIds.
     */
    public static void getOrgFilter(List<Long> orgIds, List<QFilter> filterList) {
        if (EmptyUtil.isNoEmpty(orgIds)) {
            QFilter orgFilter = new QFilter("org.id", QCP.in, orgIds);
            orgFilter.or(new QFilter("entry_guaranteeorg.a_guaranteeorg", QCP.in, orgIds));
            orgFilter.or(new QFilter("entry_guaranteedorg.b_guaranteedorg", QCP.in,orgIds));
            filterList.add(orgFilter);
        }
    }

    /**
     * Id parameters arrive as comma-separated strings and are parsed by getBaseIds. Each of the
     * three type filters is added even when getTypeFilter returns null.
     */
    public static void getGuaranFilter(Map<String, Object> paramMap, List<QFilter> filterList) {
        String guaranteeOrgId = (String) paramMap.get("filter_guaranteeorgid");
        String reGuaranteeOrgId = (String) paramMap.get("filter_reguaid");
        String creditorId = (String) paramMap.get("filter_creditorid");

        // 保证单位类型过滤项
        filterList.add(GmReportHelper.getTypeFilter("entry_guaranteeorg.a_guaranteetype", paramMap.get("filter_guaranteetype")));
        // 保证单位过滤项
        if(EmptyUtil.isNoEmpty(guaranteeOrgId)) {
            filterList.add(new QFilter("entry_guaranteeorg.a_guaranteeorg", QCP.in, getBaseIds(guaranteeOrgId)));
        }
        // 被保证单位类型过滤
        filterList.add(GmReportHelper.getTypeFilter("entry_guaranteedorg.b_reguaranteetype", paramMap.get("filter_reguatype")));
        // 被保证单位过滤
        if(EmptyUtil.isNoEmpty(reGuaranteeOrgId)) {
            filterList.add(new QFilter("entry_guaranteedorg.b_guaranteedorg", QCP.in, getBaseIds(reGuaranteeOrgId)));
        }
        // Free-text matching applies only when the type is OTHER. Guaranteed text uses in while
        // creditor text uses equals.
        if(GuaranteeTypeEnum.OTHER.getValue().equals(paramMap.get("filter_reguatype"))
                && EmptyUtil.isNoEmpty(paramMap.get("filter_reguatext"))) {
            filterList.add(new QFilter("entry_guaranteedorg.b_guaranteedorgtext", QCP.in, paramMap.get("filter_reguatext")));
        }
        // 债权人类型过滤
        filterList.add(GmReportHelper.getTypeFilter("creditortype", paramMap.get("filter_creditortype")));
        // 债权人过滤
        if(EmptyUtil.isNoEmpty(creditorId)) {
            filterList.add(new QFilter("creditor", QCP.in, getBaseIds(creditorId)));
        }
        if(GuaranteeTypeEnum.OTHER.getValue().equals(paramMap.get("filter_creditortype"))
                && EmptyUtil.isNoEmpty(paramMap.get("filter_creditortext"))) {
            filterList.add(new QFilter("creditortext", QCP.equals, paramMap.get("filter_creditortext")));
        }
    }
}
