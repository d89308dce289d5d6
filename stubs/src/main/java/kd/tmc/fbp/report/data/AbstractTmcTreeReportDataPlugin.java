// Replacement for the framework layer: base of tree report data plug-ins (rows grouped and summed).
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * query: the rows of queryDataSet, with "<f>_report" added for each original amount field f
 * (converted to filter_statcurrency) when isNeedDimCurrency; rows without the currency field
 * summed the currencies of a filter_statdim value together, so the currency then joins the
 * dimension (byDimCurrency) and each dimension value gives one row, without group rows. Then one
 * group row (sumlevel 1) per distinct groupFields value with its rows under it, and a total row
 * (sumlevel 2) whose sumNameField reads 合计. Group and total rows sum sumAmountFields and keep
 * the group and custom fields; an original amount is summed only over rows of one currency. By
 * org view (the view field named in the last getQueryOrgIds call) and with
 * getBizAndReportOrgProp, groups stay within one org and hang under the view's orgs. Rows with no
 * amountFields value go.
 */
public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {

    private String orgViewKey = "filter_orgview";

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public abstract String sumNameField();

    public abstract List<String> sumAmountFields();

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        DataSet ds = queryDataSet(param);
        // An empty set may lack the report's columns, so it goes back as it is.
        if (ds.copy().isEmpty()) {
            return ds;
        }
        Map<String, Object> params = transQueryParam(param);
        params.putAll(param.getCustomParam());
        ReportTable table = ReportTable.of(ds);
        String statDim = (String) params.get("filter_statdim");
        DynamicObject statCurrency = (DynamicObject) params.get("filter_statcurrency");
        boolean dimCurrency = isNeedDimCurrency() && statDim != null && !table.has(getCurrencyField());
        if (dimCurrency) {
            table = byDimCurrency(param, table, statDim, statCurrency);
        } else if (isNeedDimCurrency()) {
            table = addReportAmounts(table, statCurrency);
        }
        DynamicObject orgView = (DynamicObject) params.get(orgViewKey);
        Pair<String, String> orgProp = getBizAndReportOrgProp();
        boolean byOrgView = orgProp != null && orgView != null
                && ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(params.get("filter_queryway"));
        ReportTable tree = buildTree(table, dimCurrency ? List.of() : groupFields(), byOrgView ? orgProp.getLeft() : null);
        if (byOrgView) {
            hangUnderOrgs(tree, (Long) orgView.getPkValue(), orgProp);
        }
        DataSet result = tree.toDataSet();
        if (!amountFields().isEmpty()) {
            result = removeNoDataTreeDs(result, amountFields()).removeFields(new String[]{"parentid"});
        }
        return result;
    }

    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        return getQueryOrgIds(param, "filter_org", "filter_orgview");
    }

    /**
     * A list under the org key in the custom params is the filter form's own answer and wins.
     * Otherwise by org view every org of the chosen view, else the orgs picked in the org field;
     * empty when nothing is chosen.
     */
    @SuppressWarnings("unchecked")
    protected List<Long> getQueryOrgIds(ReportQueryParam param, String orgFilterKey, String orgViewFilterKey) {
        orgViewKey = orgViewFilterKey;
        Object formOrgIds = param.getCustomParam().get(orgFilterKey);
        if (formOrgIds instanceof List && !(formOrgIds instanceof DynamicObjectCollection)) {
            return new ArrayList<>((List<Long>) formOrgIds);
        }
        Map<String, Object> values = transQueryParam(param);
        List<Long> orgIds = new ArrayList<>();
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(values.get("filter_queryway"))) {
            DynamicObject orgView = (DynamicObject) values.get(orgViewFilterKey);
            if (orgView != null) {
                orgIds.addAll(TmcOrgDataHelper.getOrgIds((Long) orgView.getPkValue()));
            }
        } else if (values.get(orgFilterKey) instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) values.get(orgFilterKey)) {
                orgIds.add((Long) row.getPkValue());
            }
        }
        return orgIds;
    }

    // Hooks with their default values (subclasses override some of them).

    /** Fields whose distinct values make the group rows; none: no group rows. */
    public List<String> groupFields() {
        return new ArrayList<>();
    }

    /** Fields of which a row needs one non-zero value to stay; none: every row stays. */
    public List<String> amountFields() {
        return new ArrayList<>();
    }

    /** Amounts in the row's own currency. */
    protected List<String> orinalAmountField() {
        return new ArrayList<>(List.of("amount"));
    }

    /** Whether the original amounts are also given in the stat currency. */
    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected String getCurrencyField() {
        return "currency";
    }

    /** Comma-separated fields that group rows keep besides the group fields. */
    public String customFields() {
        return "";
    }

    /** The org id field of the rows and the field that shows an org's name, for the org view tree. */
    public Pair<String, String> getBizAndReportOrgProp() {
        return null;
    }

    /**
     * The query again with the currency brought into filter_statdim, each currency's amounts
     * converted; per row of table (by its fields other than the original amounts) the converted
     * amounts summed, an original amount only over one currency.
     */
    private ReportTable byDimCurrency(ReportQueryParam param, ReportTable table, String statDim,
            DynamicObject statCurrency) {
        param.getFilter().addFilterItem("filter_statdim", statDim + "_" + getCurrencyField());
        ReportTable byCurrency = addReportAmounts(ReportTable.of(queryDataSet(param)), statCurrency);
        param.getFilter().addFilterItem("filter_statdim", statDim);
        List<String> keys = new ArrayList<>(table.names);
        keys.removeAll(orinalAmountField());
        Map<List<Object>, List<Object[]>> byKey = new LinkedHashMap<>();
        for (Object[] row : byCurrency.rows) {
            List<Object> key = new ArrayList<>();
            keys.forEach(field -> key.add(byCurrency.get(row, field)));
            byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        ReportTable result = addReportAmounts(table, null);
        result.rows.clear();
        for (List<Object[]> rows : byKey.values()) {
            Object[] out = result.from(byCurrency, rows.get(0));
            boolean oneCurrency = rows.stream().map(row -> ReportTable.key(byCurrency.get(row, getCurrencyField())))
                    .distinct().count() == 1;
            for (String field : orinalAmountField()) {
                if (table.has(field)) {
                    result.set(out, field, oneCurrency ? sum(byCurrency, rows, field) : null);
                    result.set(out, field + "_report", sum(byCurrency, rows, field + "_report"));
                }
            }
            result.rows.add(out);
        }
        return result;
    }

    /** A rate missing for a currency, or no stat currency, leaves the converted amount null. */
    private ReportTable addReportAmounts(ReportTable table, DynamicObject statCurrency) {
        ReportTable result = table;
        List<String> fields = new ArrayList<>();
        for (String field : orinalAmountField()) {
            if (table.has(field)) {
                fields.add(field);
                result = result.withColumn(field + "_report", BigDecimal.class);
            }
        }
        Map<Object, BigDecimal> rates = new HashMap<>();
        String currencyField = getCurrencyField();
        if (statCurrency != null && table.has(currencyField)) {
            Set<Long> currencyIds = new HashSet<>();
            for (Object[] row : table.rows) {
                Object currency = table.get(row, currencyField);
                if (currency != null) {
                    currencyIds.add(((Number) ReportTable.key(currency)).longValue());
                }
            }
            DataSet rateDs = TmcBusinessBaseHelper.getExChangeDataSet(new ArrayList<>(currencyIds),
                    (Long) statCurrency.getPkValue(), null, DateUtils.getCurrentDate(), false);
            for (Row rate : rateDs) {
                rates.put(ReportTable.key(rate.get("tarcurrency")), rate.getBigDecimal("rate"));
            }
        }
        for (Object[] row : table.rows) {
            Object[] out = result.extend(row);
            BigDecimal rate = table.has(currencyField) ? rates.get(ReportTable.key(table.get(row, currencyField))) : null;
            for (String field : fields) {
                BigDecimal amount = ReportTable.decimal(table.get(row, field));
                result.set(out, field + "_report", amount == null || rate == null ? null : amount.multiply(rate));
            }
            result.rows.add(out);
        }
        return result;
    }

    /** With an org field, groups do not span orgs and group rows keep their org. */
    private ReportTable buildTree(ReportTable table, List<String> groups, String orgField) {
        ReportTable tree = table.withColumn("rowid", Long.class).withColumn("pid", Long.class)
                .withColumn("isgroupnode", String.class).withColumn("level", Integer.class)
                .withColumn("sumlevel", Integer.class);
        List<String> keys = new ArrayList<>(groups);
        List<String> kept = new ArrayList<>(groups);
        for (String field : customFields().split(",")) {
            if (!field.trim().isEmpty()) {
                kept.add(field.trim());
            }
        }
        if (orgField != null) {
            keys.add(orgField);
            kept.add(orgField);
        }
        Map<List<Object>, List<Object[]>> byGroup = new LinkedHashMap<>();
        for (Object[] row : table.rows) {
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                key.add(table.get(row, field));
            }
            byGroup.computeIfAbsent(groups.isEmpty() ? Collections.singletonList(row) : key, k -> new ArrayList<>()).add(row);
        }
        for (List<Object[]> rows : byGroup.values()) {
            long pid = 0L;
            if (!groups.isEmpty()) {
                Object[] groupRow = sumRow(table, tree, rows, 1);
                for (String field : kept) {
                    tree.set(groupRow, field, table.get(rows.get(0), field));
                }
                tree.set(groupRow, "isgroupnode", "1");
                pid = (Long) tree.get(groupRow, "rowid");
            }
            for (Object[] row : rows) {
                Object[] out = tree.extend(row);
                setNode(tree, out, pid, "0", groups.isEmpty() ? 1 : 2, 0);
                tree.rows.add(out);
            }
        }
        Object[] total = sumRow(table, tree, table.rows, 2);
        tree.set(total, sumNameField(), ResManager.loadKDString("合计", "AbstractTmcTreeReportDataPlugin_0", "tmc-fbp-report"));
        return tree;
    }

    /** A new top-level row of the tree with the sums over rows; other fields null. */
    private Object[] sumRow(ReportTable table, ReportTable tree, List<Object[]> rows, int sumLevel) {
        Object[] out = new Object[tree.names.size()];
        String currencyField = getCurrencyField();
        Set<Object> currencies = new HashSet<>();
        for (Object[] row : rows) {
            currencies.add(table.has(currencyField) ? ReportTable.key(table.get(row, currencyField)) : null);
        }
        for (String field : sumAmountFields()) {
            boolean original = orinalAmountField().contains(field);
            // Amounts in different currencies do not add up.
            if (original && currencies.size() > 1) {
                continue;
            }
            tree.set(out, field, sum(table, rows, field));
        }
        setNode(tree, out, 0L, "0", 1, sumLevel);
        tree.rows.add(out);
        return out;
    }

    /** The sum of the field over the rows; null when none has a value. */
    private static BigDecimal sum(ReportTable table, List<Object[]> rows, String field) {
        BigDecimal sum = null;
        for (Object[] row : rows) {
            BigDecimal value = ReportTable.decimal(table.get(row, field));
            if (value != null) {
                sum = sum == null ? value : sum.add(value);
            }
        }
        return sum;
    }

    private static void setNode(ReportTable tree, Object[] row, long pid, String isGroupNode, int level, int sumLevel) {
        tree.set(row, "rowid", DBServiceHelper.genGlobalLongId());
        tree.set(row, "pid", pid);
        tree.set(row, "isgroupnode", isGroupNode);
        tree.set(row, "level", level);
        tree.set(row, "sumlevel", sumLevel);
    }

    /**
     * The view's orgs that have rows under them become the top nodes (rowid = org id, the org
     * name in the report org field, summed like group rows over the rows under the org and its
     * child orgs); each top row but the total goes under its org, one level down. Rows of orgs
     * outside the view stay on top. Rows come parent first.
     */
    private void hangUnderOrgs(ReportTable tree, Long orgViewId, Pair<String, String> orgProp) {
        ReportTable orgs = ReportTable.of(TmcOrgDataHelper.getOrgDateSet(orgViewId));
        Map<Object, Object[]> orgById = new LinkedHashMap<>();
        for (Object[] org : orgs.rows) {
            orgById.put(ReportTable.key(orgs.get(org, "rowid")), org);
        }
        Map<Object, List<Object[]>> children = tree.children();
        Map<Object, List<Object[]>> detailsByOrg = new HashMap<>();
        for (Object[] row : new ArrayList<>(tree.rows)) {
            Object[] org = orgById.get(ReportTable.key(tree.get(row, orgProp.getLeft())));
            if (org == null || !ReportTable.key(tree.get(row, "pid")).equals(0L)
                    || Integer.valueOf(2).equals(tree.get(row, "sumlevel"))) {
                continue;
            }
            List<Object[]> details = children.getOrDefault(ReportTable.key(tree.get(row, "rowid")), Collections.singletonList(row));
            for (Object[] under : details) {
                tree.set(under, "level", (Integer) orgs.get(org, "level") + 2);
            }
            tree.set(row, "pid", orgs.get(org, "rowid"));
            tree.set(row, "level", (Integer) orgs.get(org, "level") + 1);
            for (Object[] up = org; up != null; up = orgById.get(ReportTable.key(orgs.get(up, "pid")))) {
                detailsByOrg.computeIfAbsent(ReportTable.key(orgs.get(up, "rowid")), k -> new ArrayList<>()).addAll(details);
            }
        }
        for (Object[] org : orgById.values()) {
            List<Object[]> details = detailsByOrg.get(ReportTable.key(orgs.get(org, "rowid")));
            if (details != null) {
                Object[] node = sumRow(tree, tree, details, 1);
                setNode(tree, node, (Long) orgs.get(org, "pid"), "1", (Integer) orgs.get(org, "level"), 1);
                tree.set(node, "rowid", orgs.get(org, "rowid"));
                tree.set(node, orgProp.getLeft(), orgs.get(org, "rowid"));
                tree.set(node, orgProp.getRight(), orgs.get(org, "orgname"));
            }
        }
        // The total row stays last.
        Object[] total = tree.rows.stream().filter(row -> Integer.valueOf(2).equals(tree.get(row, "sumlevel")))
                .findFirst().orElseThrow();
        tree.rows.remove(total);
        tree.sortAsTree();
        tree.rows.add(total);
    }
}
