/*
 * Edit plugin for the guarantee contract bill that drives the counter-guarantee panels. After
 * binding it shows the applying bill's number and locks the cross-border fields while that bill is
 * set. It shows only the tabs that match the chosen counter-guarantee ways and copies values from
 * the chosen pledge bills into the counter mortgage and pledge rows without marking the bill
 * changed. Property changes rerun the matching step, and pledge F7s are narrowed through inherited
 * helpers. Toolbar buttons are routed to the entry operations of the active tab, and hyperlinks in
 * the four pledge grids open the pledge bill read-only.
 */
package kd.tmc.gm.formplugin.contract;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeWayEnum;
import kd.tmc.gm.formplugin.common.AbstracGuarnateeEdit;

import org.apache.commons.lang3.StringUtils;

public class GuaranteeContractEdit extends AbstracGuarnateeEdit implements BeforeF7SelectListener, HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the bill number runs the "drawapply" operation rather than an F7.
        this.addClickListeners("applybillno");
        // The counter-guarantee toolbar feeds itemClick, which maps its buttons to per-tab entry
        // operations.
        this.addItemClickListeners("advcontoolbarap3");

        BasedataEdit cmF7 = this.getControl("cm_pleg");
        // Both counter pledge F7s share beforeF7Select, which narrows the list by pledge kind.
        cmF7.addBeforeF7SelectListener(this);

        BasedataEdit cpF7 = this.getControl("cp_pleg");
        cpF7.addBeforeF7SelectListener(this);

        EntryGrid morGrid = getControl("morentity");
        // All four pledge grids share one hyperlink handler, which tells them apart by field name.
        morGrid.addHyperClickListener(this);
        EntryGrid pleGrid = getControl("pletgageentity");
        pleGrid.addHyperClickListener(this);

        EntryGrid cMorGrid = getControl("cmorentity");
        cMorGrid.addHyperClickListener(this);
        EntryGrid cPleGrid = getControl("cpletgageentity");
        cPleGrid.addHyperClickListener(this);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each step reads only model values, so the form's state is rebuilt from saved data every
        // time it binds.
        this.handleApplyBillNo();
        this.handleCountorGuaWay();
        this.handleEntryCountorMorPle();
    }

    /**
     * 申请单编号处理
     */
    private void handleApplyBillNo(){
        DynamicObject applyBill = (DynamicObject) this.getModel().getValue("applybill");
        // 申请单非空时展示申请单编号，并将是否跨境担保及相关面板设置为不可修改；申请单为空时设置为可修改
        if(EmptyUtil.isNoEmpty(applyBill)){
            // Writing the number without a data-changed event keeps a freshly opened bill from
            // showing as modified.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applybillno",applyBill.getString("billno"));
            this.getView().setEnable(Boolean.FALSE, new String[]{"iscrossguarantee","gadvconap","gdadvconap"});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{"iscrossguarantee","gadvconap","gdadvconap"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("applybillno".equals(key)){
            this.getView().invokeOperation("drawapply");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        super.beforeF7Select(args);
        String propName = args.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)args.getFormShowParameter();
        switch (propName){
            case "cm_pleg":
                // Mortgage and pledge differ only in the first argument; both pass "countor" and
                // the guaranteed-org entry to the inherited list helper.
                openPledgeBillList("mortgage", "countor", "entry_guaranteedorg",null,formShowParameter,args);
                break;
            case "cp_pleg":
                openPledgeBillList("pledge", "countor", "entry_guaranteedorg",null,formShowParameter,args);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "bizdate":
                controlDateRange();
                break;
            case "countorguaway":
                handleCountorGuaWay();
                break;
            case "cm_pleg":
                pledgeBaseBack(e,"cmortgage");
                break;
            case "cp_pleg":
                pledgeBaseBack(e,"cpledge");
                break;
            case "isneedreg":
                // When registration is switched off the ways are cleared without raising
                // propertyChanged, so the "countorguaway" case does not run as well; the
                // visibility refresh then runs once here.
                boolean isNeedReg =  (boolean)this.getModel().getValue("isneedreg");
                if(!isNeedReg){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "countorguaway",null);
                }
                this.handleCountorGuaWay();
                break;
            case "applybillno":
                Object applyBillNo = this.getModel().getValue("applybillno");
                // Editing is allowed only while no applying bill number is present, the same rule
                // handleApplyBillNo applies on bind.
                this.getView().setEnable(EmptyUtil.isEmpty(applyBillNo),new String[]{"iscrossguarantee","gadvconap"});
                break;
                default:
                    break;
        }
    }


    /***
     * 反抵质押物选择回调
     * @param e 数据变化事件
     * @param key 抵质押类型
     */
    public void pledgeBaseBack(PropertyChangedArgs e,String key) {
        // Only the first change is used; its row index locates the pledge chosen in that entry
        // row.
        ChangeData changeSet =  e.getChangeSet()[0];
        int rowIndex = changeSet.getRowIndex();
        if(StringUtils.equals("cmortgage", key)) {
            Object morPle = this.getModel().getValue("cm_pleg", rowIndex);
            // Each pledge kind hands its own value, total and amount field names to the inherited
            // setPledgeValues.
            setPledgeValues((DynamicObject) morPle, "cm_pledgevalue", "cm_totalpledgevalue","cm_amount", rowIndex);
        } else if (StringUtils.equals("cpledge", key)) {
            Object morPle = this.getModel().getValue("cp_pleg", rowIndex);
            setPledgeValues((DynamicObject) morPle, "cp_pledgevalue", "cp_totalpledgevalue","cp_amount", rowIndex);
        }
    }

    /**
     * 1.反担保方式值为空，“反担保合同条款”相关面板不可见
     * 2.反担保方式选为“抵押”时，保证方信息＞反抵押tab显示
     * 3.反担保方式选为“质押”时，保证方信息＞反质押tab显示
     * 4.反担保方式选为“保证”时，保证方信息＞反保证tab显示
     */
    private void handleCountorGuaWay(){
        Object countReGuaWay = this.getModel().getValue("countorguaway");

        // Everything is hidden first so tabs left from an earlier choice of ways disappear.
        this.getView().setVisible(false,new String[]{"tabcensure","tabcmortgage","tabcpledge","advconap2"});


        // A value made only of commas, such as ",", counts as empty once the commas are stripped,
        // so the toolbar and panel stay hidden.
        this.getView().setVisible(EmptyUtil.isNoEmpty(countReGuaWay)
                &&  EmptyUtil.isNoEmpty(String.valueOf(countReGuaWay).replaceAll(",","")),
                new String[]{"advcontoolbarap3","advconap2"});

        String way = String.valueOf(countReGuaWay);
        String tabKey = "";
        // 保证方式
        if(way.contains(GuaranteeWayEnum.ENSURE.getValue())){
            tabKey = "tabcensure";
            this.getView().setVisible(true,new String[]{"tabcensure"});
            // 设置保证方信息字段默认值
            setCountorGuaDefaultVal("censureentity","ce_type","ce_ensure");

        }
        if(way.contains(GuaranteeWayEnum.MORTGAGE.getValue())){
            if(EmptyUtil.isEmpty(tabKey)){
                tabKey = "tabcmortgage";
            }
            this.getView().setVisible(true,new String[]{"tabcmortgage"});

        }
        if(way.contains(GuaranteeWayEnum.PLEDGE.getValue())){
            if(EmptyUtil.isEmpty(tabKey)){
                tabKey = "tabcpledge";
            }
            this.getView().setVisible(true,new String[]{"tabcpledge"});
        }
        final Tab tab = this.getView().getControl("tabap2");
        tab.activeTab(tabKey);
    }

    /**
     * 设置保证方信息字段默认值
     * @param entry 字段分录标识
     * @param field 字段类型
     * @param baseField 分录基础资料字段
     */
    private void setCountorGuaDefaultVal(String entry, String field, String baseField){
        // Only rows whose type is still empty are filled, so values the user already entered are
        // kept.
        int entryRowCount = getModel().getEntryRowCount(entry);
        DynamicObjectCollection guaranteedEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
        // With no guaranteed-org rows nothing is copied.
        if (EmptyUtil.isNoEmpty(guaranteedEntry)) {
            // 受保方类型 只取第一行的值作为默认值
            Object reGuaType = guaranteedEntry.get(0).get("b_reguaranteetype");
            // 受保方组织 只取第一行的值作为默认值
            Object reGuaOrg = guaranteedEntry.get(0).get("b_guaranteedorg");
            // 受保方文本 值
            Object reGuaOrgText = guaranteedEntry.get(0).get("b_guaranteedorgtext");
            for (int i = 0; i < entryRowCount; i++) {
                Object enType = getModel().getValue(field, i);
                if (EmptyUtil.isEmpty(enType)){
                    // 受保方类型为 ORG 时，保证方类型取 TMCORG
                    getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(reGuaType) ? GuaranteeTypeEnum.TMCORG.getValue() : reGuaType, i);
                    getModel().setValue(baseField,reGuaOrg,i);
                    // The text field name is the base field plus "text", e.g. "ce_ensure" becomes
                    // "ce_ensuretext".
                    getModel().setValue(baseField+"text",reGuaOrgText,i);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "addcentry":
                // Add, delete and copy all act on whichever counter tab is currently active.
                rowBtnClick("newentry");
                break;
            case "delcentry":
                rowBtnClick("deleteentry");
                break;
            case "copycentry":
                rowBtnClick("copyentryrow");
                break;
            default:
                break;
        }
    }

    /**
     * 分录行按钮：对当前页签对应的分录执行操作
     * @param opKey 操作标识后缀
     */
    private void rowBtnClick(String opKey) {
        final Tab tab = this.getView().getControl("tabap2");
        String currentTab = tab.getCurrentTab();
        // The operation key is the tab key with "tab" removed plus the suffix, e.g. "tabcmortgage"
        // with "newentry" gives "cmortgagenewentry".
        this.getView().invokeOperation(currentTab.replace("tab","")+opKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "countormortgage":
                // Each action id hands the entry key, its pledge field and the value and total
                // field names to the inherited setRowValAfterCloseBack.
                this.setRowValAfterCloseBack(e,"cmorentity", "cm_pleg", "m_pledgevalue", "cm_totalpledgevalue");
                break;
            case "countorpledge":
                this.setRowValAfterCloseBack(e,"cpletgageentity", "cp_pleg", "p_pledgevalue", "cp_totalpledgevalue");
                break;
            default:
                break;
        }
    }

    // 反抵押、反质押分录：回显抵质押物的价值和总价值，不改变数据变更标记
    private void handleEntryCountorMorPle(){
        int morEntity = getModel().getEntryRowCount("cmorentity");
        int pleEntity = getModel().getEntryRowCount("cpletgageentity");
        // The flag is saved before the setValue calls and restored after them, so echoing pledge
        // values on load does not mark the bill dirty.
        boolean dataChanged = getModel().getDataChanged();
        // 反抵押
        for (int i = 0; i < morEntity; i++) {
            Object mor = getModel().getValue("cm_pleg", i);
            if (mor != null){
                // Value and total come straight from the chosen pledge bill; rows with no pledge
                // are left untouched.
                getModel().setValue("cm_pledgevalue", ((DynamicObject) mor).getBigDecimal("pledgevalue"), i);
                getModel().setValue("cm_totalpledgevalue", ((DynamicObject) mor).getBigDecimal("totalpledgevalue"), i);
            }
        }
        // 反质押
        for (int i = 0; i < pleEntity; i++) {
            Object ple = getModel().getValue("cp_pleg", i);
            if (ple != null){
                getModel().setValue("cp_pledgevalue", ((DynamicObject) ple).getBigDecimal("pledgevalue"), i);
                getModel().setValue("cp_totalpledgevalue", ((DynamicObject) ple).getBigDecimal("totalpledgevalue"), i);
            }
        }
        getModel().setDataChanged(dataChanged);
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        DynamicObject mpDo = null;
        // Hyperlinks on any other field leave mpDo null, and nothing opens.
        if ("m_pleg".equals(fieldName)){ //抵押物
            mpDo = (DynamicObject) getModel().getValue("m_pleg", rowIdx);
        } else if ("p_pleg".equals(fieldName)){ //质押物
            mpDo = (DynamicObject) getModel().getValue("p_pleg", rowIdx);
        } else if ("cm_pleg".equals(fieldName)) { //反抵押物
            mpDo = (DynamicObject) getModel().getValue("cm_pleg", rowIdx);
        } else if ("cp_pleg".equals(fieldName)) { //反质押物
            mpDo = (DynamicObject) getModel().getValue("cp_pleg", rowIdx);
        }
        if (mpDo != null){
            BillShowParameter param = new BillShowParameter();
            param.setFormId("gm_pledgebill"); //抵押登记单&质押登记单 类型一样
            param.setPkId(mpDo.getPkValue());
            // The bill opens in a new main tab in view status, with "fromchange" set to "true" as
            // a custom parameter for the opened form.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setBillStatus(BillOperationStatus.VIEW);
            param.getCustomParams().put("fromchange", "true");
            this.getView().showForm(param);
        }
    }
}
