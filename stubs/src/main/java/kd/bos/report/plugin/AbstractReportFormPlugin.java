// Stand-in for the host platform: base of report form (filter) plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    // A query runs unless a plug-in rejects its filter.
    public boolean verifyQuery(ReportQueryParam param) {
        return true;
    }

    // Called by the host after every verifyQuery passed, before the data plug-in runs: the
    // plug-in may add to the query's parameters.
    public void beforeQuery(ReportQueryParam queryParam) {
    }
}
