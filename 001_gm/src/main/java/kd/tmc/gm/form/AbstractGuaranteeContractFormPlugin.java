/*
 * Drives the picker filters of a guarantee-contract report form. Three text fields (creditor,
 * guarantee org, guaranteed party) are each paired with a type combo and a page-cache key.
 * Clicking a text field opens a list picker chosen by its type. The picked names go into the text
 * field and their ids into the page cache, and beforeQuery copies those cached ids and the
 * resolved org ids into the query's custom parameters. Typing directly into a paired field is
 * allowed only when its type is "other". Changing a type or clearing a text field drops the cached
 * ids, so stale picks do not reach the query.
 */
package kd.tmc.gm.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.constant.GmReportResConst;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AbstractGuaranteeContractFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册字段点击监听
        Map<String, Pair<String, String>> fieldMap = getFieldMap();
        if (fieldMap.size() > 0) {
            Set<String> fields = fieldMap.keySet();
            addClickListeners(fields.toArray(new String[0]));
        }
        // filter_guaranteetext is registered for clicks but is not a key of the field map, so the
        // click handling in this class ignores it.
        addClickListeners("filter_guaranteetext");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();
        if (getFieldMap().containsKey(key)) { // 生效，要打开F7selecter窗来选择
            String baseType = getBaseType(key);
            // With no type chosen there is no entity to pick from, so a tip naming the type field
            // is shown and no picker opens.
            if (EmptyUtil.isEmpty(baseType)) {
                String typeField = getFieldMap().get(key).getLeft();
                ComboEdit control = this.getControl(typeField);
                LocaleString fieldName = control.getProperty().getDisplayName();
                this.getView().showTipNotification(String.format(GmReportResConst.getGmReportResConst9(), fieldName));
                return;
            }
            // The "other" type has no base data to pick from, so it only gets a tip; typed text is
            // accepted for it in beforeFieldPostBack instead.
            if (!getTypeOtherValue().equals(baseType)) { // 生效，要打开F7selecter窗来选择
                showF7(key);
            } else {
                // 其他类型不弹出F7，仅提示
                this.getView().showTipNotification(GmReportResConst.getGmReportResConst20());
            }
        }
    }


    /**
     * Changing a type blanks its text and drops the cached ids, because ids picked under the old
     * type belong to a different entity. Clearing a text field by hand also drops its ids, while a
     * non-empty typed value keeps them.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "filter_creditortype":
                getModel().setValue("filter_creditortext", "");
                getPageCache().put("filter_creditorid", null);
                break;
            case "filter_guaranteetype":
                getModel().setValue("filter_guaranteeorgtext", "");
                getPageCache().put("filter_guaranteeorgid", null);
                break;
            case "filter_reguatype":
                getModel().setValue("filter_reguatext", "");
                getPageCache().put("filter_reguaid", null);
                break;
            case "filter_guaranteeorgtext":
                String guaranteeOrgtext = (String) getModel().getValue(name);
                if (EmptyUtil.isEmpty(guaranteeOrgtext)) {
                    getPageCache().put("filter_guaranteeorgid", null);
                }
                break;
            case "filter_creditortext":
                String creditorText = (String) getModel().getValue(name);
                if (EmptyUtil.isEmpty(creditorText)) {
                    getPageCache().put("filter_creditorid", null);
                }
                break;
            case "filter_reguatext":
                String reguaText = (String) getModel().getValue(name);
                if (EmptyUtil.isEmpty(reguaText)) {
                    getPageCache().put("filter_reguaid", null);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // Typed input into a paired field is cancelled unless its type is "other". A null type
        // also fails the equals test and is cancelled; updateView then restores the shown value,
        // and the tip stays for 6000 ms.
        if (getFieldMap().containsKey(key) && EmptyUtil.isNoEmpty(e.getValue())) {
            String typePropDisplayName = getTypeDisplayName(key);
            String baseType = getBaseType(key);
            if (!getTypeOtherValue().equals(baseType)) { // 生效，要打开F7selecter窗来选择
                e.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s非其他类型，不能直接输入，请通过点击选择", "AbstractGuaranteeContractFormPlugin_0", "tmc-gm-report", new Object[0]), typePropDisplayName), 6000);
                this.getView().updateView(key);
            }
        }
    }

    /**
     * Returns the display name of the type combo paired with the text field, used in the tip text.
     */
    private String getTypeDisplayName(String key) {
        String typeField = getFieldMap().get(key).getLeft();
        ComboEdit control = this.getControl(typeField);
        return control.getProperty().getDisplayName().toString();
    }

    /**
     * The data plug-ins read the picked ids and the org ids from the query's parameters.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Each cache key, such as filter_creditorid, is copied as a comma-joined id string, or
        // null when nothing was picked or the pick was cleared. filter_org is then set to the list
        // of Long org ids.
        getFieldMap().values().forEach(pair -> queryParam.getCustomParam().put(pair.getRight(), getPageCache().get(pair.getRight())));
        queryParam.getCustomParam().put("filter_org", getQueryOrgIds());
    }

    /**
     * Re-runs the report query through the filter panel control.
     */
    protected void search() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();

    }

    /**
     * 类型+档案 字段映射
     */
    private Map<String, Pair<String, String>> getFieldMap() {
        // Built anew on each call. The key is the text field, the left value is its type combo and
        // the right value is the page-cache key for the picked ids.
        Map<String, Pair<String, String>> fieldMap = new HashMap<>(3);
        fieldMap.put("filter_creditortext", Pair.of("filter_creditortype", "filter_creditorid")); // 债权人
        fieldMap.put("filter_guaranteeorgtext", Pair.of("filter_guaranteetype", "filter_guaranteeorgid")); // 担保机构
        fieldMap.put("filter_reguatext", Pair.of("filter_reguatype", "filter_reguaid")); // 被担保人
        return fieldMap;
    }

    private void showF7(String textField) {
        // Org types open bos_org with the orgFuncId custom parameter "08" and no institution
        // filter; other types open the form id mapped by the enum with addCustomFilter applied.
        // Both use the text field key as the close-callback action id so closedCallBack knows
        // which field to fill.
        String baseType = this.getBaseType(textField); // bad smell，每个取值都要重新从界面取，可以优化为缓存全部的
        String f7FormId = getF7FormId(baseType);

        if (StringUtils.equals(baseType, GuaranteeTypeEnum.TMCORG.getValue())) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", true, 3, true);
            CloseCallBack closeCallBack = new CloseCallBack(this, textField); // v是返回值，getactionId可取
            lsp.setCloseCallBack(closeCallBack);
            lsp.setCustomParam("orgFuncId", "08");
            this.getView().showForm(lsp);
        } else {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(f7FormId, true, 3, true);
            addCustomFilter(textField, lsp);
            CloseCallBack closeCallBack = new CloseCallBack(this, textField); // v是返回值，getactionId可取
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    // 加过滤条件只对银行生效
    protected void addCustomFilter(String textField, ListShowParameter lsp) {
        // The bank type keeps only institutions whose type is BANK, the non-bank type keeps the
        // rest, and any other type adds no filter.
        String type = getBaseType(textField);
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();

        if (GuaranteeTypeEnum.TMCBANK.getValue().equals(type)) {
            lspQFilter.add(new QFilter("finorgtype.type", "=", FinOrgTypeEnum.BANK.getValue()));
        } else if (GuaranteeTypeEnum.TMCNOTBANK.getValue().equals(type)) {
            lspQFilter.add(new QFilter("finorgtype.type", "!=", FinOrgTypeEnum.BANK.getValue()));
        }
    }


    protected String getF7FormId(String type) {
        // Returns the form id of the first enum constant whose value matches, or null when none
        // does, including a null type.
        for (GuaranteeTypeEnum value : GuaranteeTypeEnum.values()) {
            if (value.getValue().equals(type)) {
                return value.getFormid();
            }
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is the text field key given to the CloseCallBack in showF7.
        String textField = e.getActionId(); // base-债权人
        if (getFieldMap().containsKey(textField)) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
            // A closed or empty picker leaves the existing text and cached ids unchanged.
            if (selectedRowCol == null || selectedRowCol.size() == 0) {
                return;
            }
            // 可能选择多行
            String names = selectedRowCol.stream().map(ListSelectedRow::getName).collect(Collectors.joining(","));
            String ids = selectedRowCol.stream().map(row -> String.valueOf(row.getPrimaryKeyValue())).collect(Collectors.joining(","));
            getModel().setValue(textField, names);
            getPageCache().put(getFieldMap().get(textField).getRight(), ids);
        }
    }

    /**
     * Type value for which there is no picker and direct typing is allowed; subclasses can return
     * a different value.
     */
    protected String getTypeOtherValue() {
        return  "other";
    }

    /**
     * 获取文本字段对应的类型值
     */
    private String getBaseType(String textField) {
        // Reads the paired type combo's current value; null when no type has been chosen.
        String typeField = getFieldMap().get(textField).getLeft();
        return (String) getModel().getValue(typeField);
    }



    /**
     * 获取查询组织
     */
    public List<Long> getQueryOrgIds() {

        List<Long> orgIds = new ArrayList<>();

        // In org-view mode the ids are every org under the chosen view, or empty when none is
        // chosen. Otherwise the explicit orgs from the multi-select filter_org are used, read
        // through fbasedataid.
        String queryWay = (String) getModel().getValue("filter_queryway");
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            // 根据组织视图
            DynamicObject orgView = (DynamicObject) getModel().getValue("filter_orgview");
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = TmcOrgDataHelper.getOrgIds(orgView.getLong("id"));
            }
        } else {
            // 顶层组织
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("filter_org");

            if (EmptyUtil.isEmpty(orgs)) {
                // 当前登录用户
                Long userId = RequestContext.get().getCurrUserId();
                // 当前报表
                ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
                String formId = parameter.getFormId();
                // 当前AppId
                String appId = FormMetadataCache.getFormConfig(formId).getAppId();
                // With no explicit orgs, the ids fall back to the bank orgs authorized for the
                // current user, passing this report's form id, its app id and a fixed identifier.
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            } else {
                orgIds = orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            }
        }
        return orgIds;
    }

}
