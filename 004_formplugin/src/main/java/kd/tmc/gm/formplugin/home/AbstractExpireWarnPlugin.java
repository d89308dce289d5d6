/*
 * Lists records of one entity whose expiry date falls in a window chosen on the form (this week,
 * this month, next week, next month, a custom range or a number of days ahead), and opens a record
 * when its grid link is clicked. Subclasses supply the entity, the query field list, the expiry
 * date field and an extra filter. When the page is created and when the refresh button is clicked,
 * the plugin checks permission, then runs loadData and renderView. loadData builds its filter from
 * transDate through getDateFilter, plus getCustomFilter. renderView replaces the rows of the
 * "entryentity" grid with the query result.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 到期预警基类
 **/
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Name of the date field that the window filter compares with its start and end dates; each
     * subclass returns its own expiry field.
     */
    public abstract String getExpireDateFieldName();

    /**
     * 格式：字段1,字段2,字段3
     */
    public abstract String getSelectedField();

    /**
     * Grid column keys used by renderView. By default they are the query field list; an override
     * must keep the same count and order as getSelectedField, because row values are placed by
     * position.
     */
    public String getColumnName() {
        return getSelectedField();
    }

    public abstract String getEntityName();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        long orgId = RequestContext.get().getOrgId();
        // Checks the user's permission on this entity in the current org for the app. When it is
        // denied nothing is loaded, so the grid stays empty.
        boolean hasPermision = TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(), orgId, getEntityName(), "47150e89000000ac");
        if (hasPermision) {
            DataSet dataSet = this.loadData();
            this.renderView(dataSet);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("refresh_btn");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Registered so that hyperLinkClick runs when a link cell in the grid is clicked.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("refresh_btn".equals(key)) {
            // In a custom range only the end date is required. A start date is optional, but if
            // given it may not be after the end date.
            if ("customrange".equals(this.getModel().getValue("expireday"))) {
                Date endDate = (Date) this.getModel().getValue("custexpireenddate");
                if (endDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("截止日期必填。", "AbstractExpireWarnPlugin_0", "tmc-gm-formplugin"));
                    return;
                }
                Date startDate = (Date) this.getModel().getValue("custexpirestartdate");
                if (startDate != null && startDate.after(endDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("起始日期不能大于截止日期。", "AbstractExpireWarnPlugin_3", "tmc-gm-formplugin"));
                    return;
                }
            }
            // In custom-day mode the day count must be from 1 to 365; 0 or 366 stops the refresh
            // with a tip.
            if ("customday".equals(this.getModel().getValue("expireday"))) {
                Integer day = (Integer) this.getModel().getValue("day");
                if (day == null || day <= 0 || day > 365) {
                    this.getView().showTipNotification(ResManager.loadKDString("提前预警天数必填且为小于等于365正整数。", "AbstractExpireWarnPlugin_1", "tmc-gm-formplugin"));
                    return;
                }
            }
            // Refresh queries only with the permission checked when the page was created.
            String appId = this.getView().getFormShowParameter().getAppId();
            // The check is run again on each refresh with the current user and org. When it is
            // denied the method returns with no message, and the rows already shown stay.
            if (!TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), getEntityName(), "47150e89000000ac")) {
                return;
            }
            DataSet dataSet = this.loadData();
            this.renderView(dataSet);
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "AbstractExpireWarnPlugin_2", "tmc-gm-formplugin"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only "expireday" is handled here: the day field is made required just for "customday"
        // and optional for every other value.
        switch (key) {
            case "expireday":
                if ("customrange".equals(this.getModel().getValue("expireday"))) {
                    TmcViewInputHelper.registerMustInput(this.getView(), false, "day");
                } else if ("customday".equals(this.getModel().getValue("expireday"))) {
                    TmcViewInputHelper.registerMustInput(this.getView(), true, "day");
                } else {
                    TmcViewInputHelper.registerMustInput(this.getView(), false, "day");
                }
                break;
            default:
                break;
        }
    }

    private DataSet loadData() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // Selects getSelectedField from the entity, filtered by the date window plus the subclass
        // filter.
        return QueryServiceHelper.queryDataSet(formId, getEntityName(), getSelectedField(), this.getFilter(), null);
    }

    public void renderView(DataSet dataSet) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // Old rows are deleted first so that a refresh replaces the grid instead of appending to
        // it.
        dataModel.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        Arrays.stream(getColumnName().split(",")).forEach(field -> {
            vs.addField(field);
        });
        for (Row row : dataSet) {
            // Values are read by query field name in list order, so the n-th value lands in the
            // n-th column added above.
            List<Object> collect = Arrays.stream(getSelectedField().split(",")).map(s -> row.get(s)).collect(Collectors.toList());
            vs.addRow(collect.toArray());
        }
        // All rows are created in one batch between beginInit and endInit, and updateView then
        // sends the refreshed entry to the client.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }

    public QFilter getDateFilter() {
        Pair<Date, Date> dateDatePair = this.transDate();
        Date startDate = dateDatePair.getLeft();
        Date endDate = dateDatePair.getRight();
        // 过滤日期
        QFilter dateFilter = new QFilter(this.getExpireDateFieldName(), "<=", endDate);
        if (startDate != null) {
            dateFilter.and(new QFilter(this.getExpireDateFieldName(), ">=", startDate));
        }
        return dateFilter;
    }

    public QFilter getCustomFilter() {
        // Hook for an extra condition. The base returns null, and subclasses override it to
        // restrict by bill and business status.
        return null;
    }

    public QFilter[] getFilter() {
        QFilter dateFilter = getDateFilter();
        QFilter customFilter = getCustomFilter();
        return new QFilter[]{dateFilter, customFilter};
    }

    /**
     * 转换时间工具，获取起始时间和结束时间
     *
     * @return key起始日期，value结束日期
     */
    private Pair<Date, Date> transDate() {
        // Both bounds default to today, so an expireday value not handled below gives a window of
        // today only.
        Date startDate = DateUtils.getCurrentDate();
        Date endDate = DateUtils.getCurrentDate();
        String expireday = (String) this.getModel().getValue("expireday");
        // 本周
        if ("thisweek".equals(expireday)) {
            startDate = DateUtils.getFirstDayOfWeek(startDate);
            endDate = DateUtils.getMaxWeekDate(endDate);
        } else if ("thismonth".equals(expireday)) {
            // 本月
            startDate = DateUtils.getFirstDayOfMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(endDate);
        } else if ("nextweek".equals(expireday)) {
            // 下周
            startDate = DateUtils.getNextWeekMonday(startDate);
            endDate = DateUtils.getMaxWeekDate(startDate);
        } else if ("nextmonth".equals(expireday)) {
            // 下月
            startDate = DateUtils.getFirstDateOfNextMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(startDate);
        } else if ("customrange".equals(expireday)) {
            // 自定义日期区间
            startDate = (Date) this.getModel().getValue("custexpirestartdate");
            endDate = (Date) this.getModel().getValue("custexpireenddate");
            endDate = DateUtils.getDataFormat(endDate, false);
        } else if ("customday".equals(expireday)) {
            // 自定义天数
            endDate = DateUtils.getNextDay(endDate, (Integer) this.getModel().getValue("day"));
            endDate = DateUtils.getDataFormat(endDate, false);
        }
        return Pair.of(startDate, endDate);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // The row's "id" value is the key of the bill to open, so the query field list must
        // include "id".
        Object id = entryRowEntity.get("id");
        BillShowParameter param = new BillShowParameter();
        param.setFormId(getHyperLinkFormId());
        param.setPkId(id);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    public String getHyperLinkFormId() {
        // By default the link opens the entity's own form; override it to open a different form.
        return this.getEntityName();
    }

}
