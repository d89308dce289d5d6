// Stand-in for the host platform: filter panel of a report form.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {

    public ReportFilter(String key) {
        super(key);
    }

    public void search() {
        throw new UnsupportedOperationException("ReportFilter.search not yet");
    }
}
