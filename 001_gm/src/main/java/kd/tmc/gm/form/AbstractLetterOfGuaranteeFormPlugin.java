/*
 * Manages the filter panel of the letter-of-guarantee report. It keeps the required flag of the
 * two org-view fields in step with the query way and business type, checks the required filters
 * before a query runs, and re-runs the search when the level filter changes.
 */
package kd.tmc.gm.form;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

public class AbstractLetterOfGuaranteeFormPlugin extends AbstractReportFormPlugin {

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "filter_level":
                // A level change triggers an immediate re-query rather than waiting for the user
                // to search.
                search();
                break;
            case "filter_queryway": // 查询方式
            case "filter_biztype": // 业务类型
                // 按组织视图查询时：开函必录申请方视图，收函必录受益方视图
                TmcViewInputHelper.registerMustInput(getView(), isViewQueryWay() && isSendBizType(), "filter_orgview");
                TmcViewInputHelper.registerMustInput(getView(), isViewQueryWay() && !isSendBizType(), "filter_beneficiary_orgv");
                break;
            default:
                break;
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // Currency and business type are always required, plus the view field that matches the
        // business type in org-view mode.
        return verifyQueryParam();
    }

    protected boolean verifyQueryParam() {
        if (isViewQueryWay()) {
            if (isSendBizType()) {
                return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency", "filter_biztype", "filter_orgview");
            }
            return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency", "filter_biztype", "filter_beneficiary_orgv");
        }
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency", "filter_biztype");
    }

    protected void search() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Repeats the registration from propertyChanged so the initial filter values get the right
        // required state before any field changes.
        TmcViewInputHelper.registerMustInput(getView(), isViewQueryWay() && isSendBizType(), "filter_orgview");
        TmcViewInputHelper.registerMustInput(getView(), isViewQueryWay() && !isSendBizType(), "filter_beneficiary_orgv");
    }

    /**
     * Any value other than "send", including null, is treated as received letters.
     */
    protected boolean isSendBizType() {
        String bizType = (String) getModel().getValue("filter_biztype");
        return "send".equals(bizType);
    }

    protected boolean isViewQueryWay() {
        String queryWay = (String) getModel().getValue("filter_queryway");
        return ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay);
    }

}
