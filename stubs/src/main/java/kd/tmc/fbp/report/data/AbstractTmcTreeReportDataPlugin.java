// Replacement for the framework layer: base of tree report data plug-ins (rows grouped and summed).
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public abstract String sumNameField();

    public abstract List<String> sumAmountFields();

    // Builds the report from queryDataSet and the hooks below.
    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        throw new UnsupportedOperationException("AbstractTmcTreeReportDataPlugin.query not yet");
    }

    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        throw new UnsupportedOperationException("AbstractTmcTreeReportDataPlugin.getQueryOrgIds not yet");
    }

    protected List<Long> getQueryOrgIds(ReportQueryParam param, String orgFilterKey, String orgViewFilterKey) {
        throw new UnsupportedOperationException("AbstractTmcTreeReportDataPlugin.getQueryOrgIds not yet");
    }

    // Hooks with their default values (subclasses override some of them).

    public List<String> groupFields() {
        return new ArrayList<>();
    }

    public List<String> amountFields() {
        return new ArrayList<>();
    }

    protected List<String> orinalAmountField() {
        return new ArrayList<>();
    }

    protected boolean isNeedDimCurrency() {
        return false;
    }

    protected String getCurrencyField() {
        return null;
    }

    public String customFields() {
        return "";
    }

    public Pair<String, String> getBizAndReportOrgProp() {
        return null;
    }
}
