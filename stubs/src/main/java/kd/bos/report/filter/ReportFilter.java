// Stand-in for the host platform: filter panel of a report form.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.host.ReportHost;

public class ReportFilter extends Control {

    public ReportFilter(String key) {
        super(key);
    }

    // Runs the report on the filter values now; the host keeps what it shows.
    public void search() {
        ReportHost.query(getView());
    }
}
