// Replacement for the framework layer: base of report data plug-ins (list reports).
package kd.tmc.fbp.report.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractTmcListDataPlugin {

    // Host entry: the report host calls this with the query param built from the filter form.
    public abstract DataSet query(ReportQueryParam param, Object selectedObj);

    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        throw new UnsupportedOperationException("AbstractTmcListDataPlugin.transQueryParam not yet");
    }

    protected DataSet getSubDataSet(DataSet ds, List<String> sumFields) {
        throw new UnsupportedOperationException("AbstractTmcListDataPlugin.getSubDataSet not yet");
    }

    protected DataSet getSumDataSetByLevel(DataSet treeData, List<String> sumFields, String customFields) {
        throw new UnsupportedOperationException("AbstractTmcListDataPlugin.getSumDataSetByLevel not yet");
    }

    protected DataSet removeNoDataTreeDs(DataSet treeData, List<String> amountFields) {
        throw new UnsupportedOperationException("AbstractTmcListDataPlugin.removeNoDataTreeDs not yet");
    }
}
