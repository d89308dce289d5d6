// Stand-in for the host platform: runs a report from its filter form (query param, verifyQuery, the data plug-in).
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report is registered in metadata/<reportFormId>.json: its filter form ("fields",
 * "plugins"), "dataPlugin" (class with query(ReportQueryParam, Object) returning a DataSet) and
 * "customParams" (what the report is opened with; the opener's own params win).
 */
public final class ReportHost {

    private static final Map<IFormView, List<Map<String, Object>>> SHOWN = new WeakHashMap<>();

    private ReportHost() {
    }

    /** Opens the report's filter form. */
    public static FormHost open(String reportFormId, Map<String, Object> customParams) {
        Map<String, Object> params = new HashMap<>();
        JsonObject registered = EntityMetadataCache.readMetadata(reportFormId).getAsJsonObject("customParams");
        if (registered != null) {
            registered.entrySet().forEach(e -> params.put(e.getKey(), value(e.getValue())));
        }
        params.putAll(customParams);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(reportFormId);
        parameter.setCustomParams(params);
        return FormHost.open(parameter);
    }

    /**
     * Runs the report on the filter form's values now and returns its rows (field to value, in
     * column order); null when a form plug-in's verifyQuery refuses. The rows are also what the
     * form shows (shown(view)).
     */
    public static List<Map<String, Object>> query(IFormView view) {
        String formId = view.getFormShowParameter().getFormId();
        JsonObject meta = EntityMetadataCache.readMetadata(formId);
        FilterInfo filter = new FilterInfo();
        for (String field : meta.getAsJsonObject("fields").keySet()) {
            filter.addFilterItem(field, picked(view.getModel().getValue(field)));
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        param.setCustomParam(new HashMap<>(view.getFormShowParameter().getCustomParams()));
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : ((HostView) view).plugins()) {
            if (plugin instanceof AbstractReportFormPlugin reportPlugin) {
                plugins.add(reportPlugin);
            }
        }
        for (AbstractReportFormPlugin plugin : plugins) {
            if (!plugin.verifyQuery(param)) {
                return null;
            }
        }
        plugins.forEach(plugin -> plugin.beforeQuery(param));
        List<Map<String, Object>> rows = rows(runDataPlugin(meta.get("dataPlugin").getAsString(), param));
        SHOWN.put(view, rows);
        return rows;
    }

    /** The rows the form's last query showed, or null. */
    public static List<Map<String, Object>> shown(IFormView view) {
        return SHOWN.get(view);
    }

    // A new plug-in per query, as its fields hold one query's state.
    private static DataSet runDataPlugin(String className, ReportQueryParam param) {
        try {
            Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            return (DataSet) plugin.getClass().getMethod("query", ReportQueryParam.class, Object.class)
                    .invoke(plugin, param, null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ReportHost: cannot run data plug-in " + className, e);
        }
    }

    private static List<Map<String, Object>> rows(DataSet ds) {
        String[] fields = ds.getRowMeta().getFieldNames();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : ds) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            rows.add(values);
        }
        return rows;
    }

    /** A multi-select field's rows hold the picked records in fbasedataid: the query gets the records. */
    private static Object picked(Object value) {
        if (!(value instanceof DynamicObjectCollection rows)) {
            return value;
        }
        DynamicObjectCollection records = new DynamicObjectCollection(((DynamicProperty) rows.getDynamicObjectType()
                .getProperties().get("fbasedataid")).getItemType());
        rows.forEach(row -> records.add(row.getDynamicObject("fbasedataid")));
        return records;
    }

    private static Object value(JsonElement element) {
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        return primitive.isNumber() ? primitive.getAsBigDecimal() : primitive.getAsString();
    }
}
