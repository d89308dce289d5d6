// Replacement for the framework layer: base of report data plug-ins (list reports) and its tree tools.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Tree rows carry rowid, pid (0 at the top), isgroupnode, level and sumlevel, as the report
 * plug-ins build them.
 */
public abstract class AbstractTmcListDataPlugin {

    // Host entry: the report host calls this with the query param built from the filter form.
    public abstract DataSet query(ReportQueryParam param, Object selectedObj);

    /** The filter form's values by field name; callers put the custom params on top. */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> values = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            values.put(item.getPropName(), item.getValue());
        }
        return values;
    }

    /**
     * One row per node that has children and amounts of its own: a child of that node holding
     * only its own amounts, so a node summed by level equals the sum of the rows under it. The
     * rows get every column of ds plus subsort 0.
     */
    protected DataSet getSubDataSet(DataSet ds, List<String> sumFields) {
        ReportTable table = ReportTable.of(ds);
        Set<Object> parents = new HashSet<>();
        for (Object[] row : table.rows) {
            parents.add(ReportTable.key(table.get(row, "pid")));
        }
        ReportTable sub = table.withColumn("subsort", Integer.class);
        for (Object[] row : table.rows) {
            if (!parents.contains(ReportTable.key(table.get(row, "rowid"))) || !hasAmount(table, row, sumFields)) {
                continue;
            }
            Object[] own = sub.extend(row);
            sub.set(own, "pid", table.get(row, "rowid"));
            sub.set(own, "rowid", DBServiceHelper.genGlobalLongId());
            sub.set(own, "isgroupnode", "0");
            sub.set(own, "level", ((Number) table.get(row, "level")).intValue() + 1);
            sub.set(own, "subsort", 0);
            sub.rows.add(own);
        }
        return sub.toDataSet();
    }

    /**
     * Each node's sum fields become the sum over the node and everything under it (null when
     * none has a value). The result keeps the tree columns, the sum fields and the custom fields
     * (comma-separated names).
     */
    protected DataSet getSumDataSetByLevel(DataSet treeData, List<String> sumFields, String customFields) {
        ReportTable table = ReportTable.of(treeData);
        Map<Object, List<Object[]>> children = table.children();
        List<String> keep = new ArrayList<>();
        for (String field : new String[]{"rowid", "pid", "isgroupnode", "level", "sumlevel"}) {
            if (table.has(field)) {
                keep.add(field);
            }
        }
        keep.addAll(sumFields);
        for (String field : customFields.split(",")) {
            if (!field.trim().isEmpty() && !keep.contains(field.trim())) {
                keep.add(field.trim());
            }
        }
        ReportTable result = table.project(keep);
        for (Object[] row : table.rows) {
            Object[] out = result.from(table, row);
            for (String field : sumFields) {
                result.set(out, field, subtreeSum(table, children, row, field, new HashSet<>()));
            }
            result.rows.add(out);
        }
        return result.toDataSet();
    }

    /**
     * Drops the nodes whose amount fields are all null or zero and that have no kept node under
     * them. Adds parentid: the parent link the pruning followed.
     */
    protected DataSet removeNoDataTreeDs(DataSet treeData, List<String> amountFields) {
        ReportTable table = ReportTable.of(treeData);
        Map<Object, List<Object[]>> children = table.children();
        ReportTable result = table.withColumn("parentid", Long.class);
        for (Object[] row : table.rows) {
            if (keepNode(table, children, row, amountFields, new HashSet<>())) {
                Object[] out = result.extend(row);
                result.set(out, "parentid", table.get(row, "pid"));
                result.rows.add(out);
            }
        }
        return result.toDataSet();
    }

    private static boolean keepNode(ReportTable table, Map<Object, List<Object[]>> children, Object[] row,
            List<String> amountFields, Set<Object[]> seen) {
        if (hasAmount(table, row, amountFields)) {
            return true;
        }
        if (!seen.add(row)) {
            return false;
        }
        for (Object[] child : children.getOrDefault(ReportTable.key(table.get(row, "rowid")), List.of())) {
            if (keepNode(table, children, child, amountFields, seen)) {
                return true;
            }
        }
        return false;
    }

    private static BigDecimal subtreeSum(ReportTable table, Map<Object, List<Object[]>> children, Object[] row,
            String field, Set<Object[]> seen) {
        if (!seen.add(row)) {
            return null;
        }
        BigDecimal sum = ReportTable.decimal(table.get(row, field));
        for (Object[] child : children.getOrDefault(ReportTable.key(table.get(row, "rowid")), List.of())) {
            BigDecimal childSum = subtreeSum(table, children, child, field, seen);
            if (childSum != null) {
                sum = sum == null ? childSum : sum.add(childSum);
            }
        }
        return sum;
    }

    static boolean hasAmount(ReportTable table, Object[] row, List<String> fields) {
        for (String field : fields) {
            BigDecimal value = ReportTable.decimal(table.get(row, field));
            if (value != null && value.signum() != 0) {
                return true;
            }
        }
        return false;
    }
}
