/*
 * Drives the edit page of a guarantee contract application that can either add a new contract or
 * change an existing one. Picking a contract, from the list picker or from the `guaContractId`
 * parameter, goes through `fillBackData`, which copies the header fields in `FILLBACKFILEDS` and
 * six entry grids from the stored contract. The chosen apply type decides the field captions and
 * which fields are required. Switching back to an add application clears the contract link and the
 * copied data. A submitted change application shows a notice listing the header fields and entries
 * that differ from the stored contract.
 */
package kd.tmc.gm.formplugin.guaranteeapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * @Description: 担保合同申请单变更-编辑页控件
 */
public class GuaranteeApplyChangeEdit extends AbstractBillPlugIn {

    /**
     * Header fields copied from the picked contract. They are also reset when the type turns to an
     * add application, and they are the only header fields that `tipUpdatedFields` reports.
     */
    private final List<String> FILLBACKFILEDS = Arrays.asList("org", "guarantee","creditortype", "creditor",
            "creditortext","amount", "currency","guaranteeamount","begindate","enddate","guaranteeway","guaranteelimit",
            "isneedreg","isexceedstock","description","iscrossguarantee");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The contract number text field acts as a button: a click opens the contract list picker
        // in `guaContractF7Evt`.
        this.addClickListeners("guacontracttext");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Shows the linked contract's bill number in the text field before binding, so reopened
        // bills display it. The change notice is built at the same stage.
        this.loadGuaContractText();
        this.tipUpdatedFields();
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Reapplies the captions and required flags for the stored apply type, because these are
        // view settings that are not saved with the bill.
        this.applyTypeChgEvt();
        this.controlGuaContract();
    }

    private void controlGuaContract() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Once an existing change application is edited, its type and contract cannot be switched.
        // Switching them would drop or replace the copied contract data.
        if(OperationStatus.EDIT == status && this.isChangeGuaContract()){
            this.getView().setEnable(Boolean.FALSE, "applytype", "guacontracttext");
        }
    }

    /**
     * 加载担保合同编号
     */
    private void loadGuaContractText(){
        DynamicObject guaContract = (DynamicObject)this.getModel().getValue("guacontract");
        if (guaContract != null){
            this.getModel().setValue("guacontracttext",guaContract.get("billno"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object guaContractId  = formShowParameter.getCustomParam("guaContractId");
        Object change  = formShowParameter.getCustomParam("change");
        // Only a caller that passes `change` as true together with a non-empty contract id gets a
        // prefilled change application. Otherwise the new bill keeps its defaults.
        if(change != null && (Boolean)change && !EmptyUtil.isEmpty(guaContractId)){
            this.applyTypeChgEvt();
            this.getModel().setValue("applytype",GuaContractApplTypeEnum.CHANGE.getValue());
            this.getView().setEnable(Boolean.FALSE, "guacontracttext");
            TmcViewInputHelper.registerDisableStatus(getView(), "applytype", "guacontracttext");
            // Copies the contract given by the caller, the same way a pick in the list would.
            this.fillBackData(guaContractId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "applytype":
                this.applyTypeChgEvt();
                break;
            case "amount":
                this.amountChgEvt();
                break;
            case "guaranteeway":
                this.guaranteeWayChgEvt();
            default:
                break;
        }
    }

    /**
     * Checks a change application's guarantee ways against the original contract. Every
     * comma-separated value of the old `guaranteeway` must occur in the new value. For example,
     * old "1,3" and new "1,2": "3" is not found, so the error tip is shown. An empty new value
     * always raises the tip. Without a linked contract, the user is only asked to pick one.
     */
    private void guaranteeWayChgEvt(){
        String applyType = (String)this.getModel().getValue("applytype");
        if (GuaContractApplTypeEnum.isChangeApply(applyType)){
            String guaranteeWay = (String)this.getModel().getValue("guaranteeway");
            DynamicObject guaContract = (DynamicObject)this.getModel().getValue("guacontract");
            if (guaContract != null){
                String oldGuaranteeWay = guaContract.getString("guaranteeway");
                String[] oldGuaranteeWays = oldGuaranteeWay.split(",");
                boolean tip = false;
                for (String split : oldGuaranteeWays) {
                    if (EmptyUtil.isEmpty(guaranteeWay) || !guaranteeWay.contains(split)) {
                        tip = true;
                        break;
                    }
                }
                if (tip){
                    TmcViewInputHelper.showErrTip(getView(),"guaranteeway",
                            ResManager.loadKDString("原始的担保方式不能去掉","GuaranteeApplyChangeEdit_0", "tmc-gm-formplugin",new Object[0]));
                }else {
                    TmcViewInputHelper.hideErrTip(getView(),"guaranteeway");
                }
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择担保合同","GuaranteeApplyChangeEdit_1",
                        "tmc-gm-formplugin",new Object[0]));
            }
        }
    }

    /**
     * For a change application, reloads the contract's duty amount (excluding the credit limit)
     * into `dutyamount`, writing it only when it differs. It then requires the amount to be at
     * least that figure. For example, with a duty amount of 500, entering 400 shows the error tip
     * and entering 500 clears it.
     */
    private void amountChgEvt(){
        String applyType = (String)this.getModel().getValue("applytype");
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        BigDecimal dutyAmount = (BigDecimal)this.getModel().getValue("dutyamount");
        if(GuaContractApplTypeEnum.isChangeApply(applyType) ){
            DynamicObject guaContract = (DynamicObject)this.getModel().getValue("guacontract");
            if(guaContract == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择担保合同","GuaranteeApplyChangeEdit_1",
                        "tmc-gm-formplugin",new Object[0]));
            }else {
                BigDecimal dutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit((Long)guaContract.getPkValue());
                // `dutyamount` and `amount` are assumed to be non-null here, since `compareTo` is
                // called on them directly.
                if (dutyAmount.compareTo(dutyAmt) != 0) {
                    this.getModel().setValue("dutyamount", dutyAmt);
                }

                if(amount.compareTo(dutyAmt)<0){
                    TmcViewInputHelper.showErrTip(getView(),"amount",
                            ResManager.loadKDString("不能小于担保责任金额","GuaranteeApplyChangeEdit_2", "tmc-gm-formplugin",
                                    new Object[0]));
                }else {
                    TmcViewInputHelper.hideErrTip(getView(),"amount");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("guacontracttext".equals(key)){
            this.guaContractF7Evt();
        }

    }

    /**
     * Opens the `gm_guaranteecontract` list, restricted to contracts that are audited, whose
     * business status is DOING, and whose org is among the authorized org ids. The close
     * callback's action id matches the check in `closedCallBack`, which performs the fill-back.
     */
    private void guaContractF7Evt(){
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("gm_guaranteecontract", false, 0, true);
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("bizstatus", "=",GuaConBizStatusEnum.DOING.getValue()));
        qFilters.add(new QFilter("billstatus", "=",BillStatusEnum.AUDIT.getValue()));
        String appId = this.getView().getFormShowParameter().getAppId();
        // Only contracts of orgs where the user may view contracts.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_guaranteecontract", "47150e89000000ac");
        qFilters.add(new QFilter("org", "in", orgIds));
        showParameter.setCloseCallBack(new CloseCallBack(this, "gm_guaranteecontract"));
        this.getView().showForm(showParameter);
    }

    /**
     * 申请类型变更事件
     */
    private void applyTypeChgEvt(){
        String applyType = (String)this.getModel().getValue("applytype");
        if(GuaContractApplTypeEnum.isChangeApply(applyType)){
            FieldEdit desc = (FieldEdit) this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("限制性条款说明","GuaranteeApplyChangeEdit_3", "tmc-gm-formplugin",new Object[0])));
            FieldEdit amount = (FieldEdit) this.getControl("amount");
            amount.setCaption(new LocaleString(ResManager.loadKDString("担保合约金额","GuaranteeApplyChangeEdit_4", "tmc-gm-formplugin",new Object[0])));
            FieldEdit beginDate = (FieldEdit) this.getControl("begindate");
            beginDate.setCaption(new LocaleString(ResManager.loadKDString("担保开始日期","GuaranteeApplyChangeEdit_5", "tmc-gm-formplugin",new Object[0])));
            FieldEdit endDate = (FieldEdit) this.getControl("enddate");
            endDate.setCaption(new LocaleString(ResManager.loadKDString("担保结束日期","GuaranteeApplyChangeEdit_6", "tmc-gm-formplugin",new Object[0])));
            TmcViewInputHelper.registerMustInput(this.getView(),true,"guacontract","guacontracttext");
        }else if(GuaContractApplTypeEnum.isAddApply(applyType)){
            FieldEdit desc = (FieldEdit) this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("备注","GuaranteeApplyChangeEdit_7", "tmc-gm-formplugin",new Object[0])));
            FieldEdit amount = (FieldEdit) this.getControl("amount");
            amount.setCaption(new LocaleString(ResManager.loadKDString("担保申请金额","GuaranteeApplyChangeEdit_8", "tmc-gm-formplugin",new Object[0])));
            FieldEdit beginDate = (FieldEdit) this.getControl("begindate");
            beginDate.setCaption(new LocaleString(ResManager.loadKDString("预计担保开始日期","GuaranteeApplyChangeEdit_9", "tmc-gm-formplugin",new Object[0])));
            FieldEdit endDate = (FieldEdit) this.getControl("enddate");
            endDate.setCaption(new LocaleString(ResManager.loadKDString("预计担保结束日期","GuaranteeApplyChangeEdit_10", "tmc-gm-formplugin",new Object[0])));

            DynamicObject guaContract = (DynamicObject)this.getModel().getValue("guacontract");
            // The copied fields are cleared only when a contract was actually linked, so switching
            // an untouched new bill does not wipe what the user typed.
            if (!EmptyUtil.isEmpty(guaContract)){
                this.getModel().setValue("guacontract",null);
                this.getModel().setValue("guacontracttext",null);
                clearFields(FILLBACKFILEDS);
                this.getModel().deleteEntryData("entry_guaranteeorg");
                this.getModel().deleteEntryData("entry_guaranteedorg");
            }
            // These four entries are cleared even without a linked contract. An add application
            // starts with no guarantee details.
            this.getModel().deleteEntryData("ensureentity");
            this.getModel().deleteEntryData("ensureamtentity");
            this.getModel().deleteEntryData("morentity");
            this.getModel().deleteEntryData("pletgageentity");
            TmcViewInputHelper.registerMustInput(this.getView(),false,"guacontract","guacontracttext","description");
        }
    }

    /**
     * 清空字段值
     */
    private void clearFields(List<String> clearFields){
        for (String clearFiled : clearFields) {
            FieldEdit control = (FieldEdit)this.getControl(clearFiled);
            Class<?> propertyType = control.getProperty().getPropertyType();
            if (propertyType == Boolean.TYPE){
                this.getModel().setValue(clearFiled,Boolean.FALSE);
            }else {
                this.getModel().setValue(clearFiled,null);
            }
        }
    }


    /**
     * 关闭事件回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("gm_guaranteecontract".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData instanceof ListSelectedRowCollection){
                ListSelectedRowCollection data = (ListSelectedRowCollection)returnData;
                // Only the first selected row is used, so at most one contract is copied per pick.
                ListSelectedRow listSelectedRow = data.get(0);
                this.fillBackData(listSelectedRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * 回填担保合同数据
     */
    private void fillBackData(Object primaryKeyValue){
        DynamicObject guaranteeContract = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteecontract");
        this.getModel().setValue("guacontracttext",guaranteeContract.get("billno"));
        this.getModel().setValue("guacontract",guaranteeContract.getPkValue());
        this.fillBackHeadData(guaranteeContract,FILLBACKFILEDS);
        this.fillBackEntryData(guaranteeContract,new String[]{"entry_guaranteeorg",
                "entry_guaranteedorg","ensureentity",
                "ensureamtentity","morentity",
                "pletgageentity"});
    }

    /**
     * 批量回填变更涉及的分录
     */
    private void fillBackEntryData(DynamicObject guaranteeContract,String[] entryNames){
        // Copies each named entry from the contract inside a `beginInit`/`endInit` bracket on the
        // model. Afterwards each grid is refreshed and the data-changed flag is reset, so the
        // copied rows do not count as user edits.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        for (String entryName : entryNames) {
            // Existing rows are deleted first, so a second pick replaces the first contract's rows
            // instead of appending to them.
            model.deleteEntryData(entryName);
            DynamicObjectCollection entry = guaranteeContract.getDynamicObjectCollection(entryName);
            // When the contract has no rows for this entry, the grid stays empty after the delete
            // above.
            if(!EmptyUtil.isEmpty(entry)){
                TableValueSetter vs = new TableValueSetter();
                DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                List<String> list = new ArrayList<String>(16);
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    // The row id is skipped so the new rows get their own ids instead of reusing
                    // the contract's entry ids.
                    if("id".equals(name)){
                        continue;
                    }
                    vs.addField(name);
                    list.add(name);
                }
                // Values are added in the same order as the fields were registered in `vs`, which
                // keeps each value under its column.
                for (DynamicObject dynamicObject : entry) {
                    List<Object> addRow = new ArrayList<>(16);
                    for (String key : list) {
                        if("id".equals(key)){
                            continue;
                        }
                        addRow.add(dynamicObject.get(key));
                    }
                    vs.addRow(addRow.toArray());
                }
                //设值
                model.batchCreateNewEntryRow(entryName, vs);
            }
        }
        // The grids are refreshed only after `endInit`, once all entries have been rebuilt.
        model.endInit();
        for (String entryName : entryNames) {
            this.getView().updateView(entryName);
        }
        model.setDataChanged(false);
    }

    /**
     * 回填变更涉及的表头
     */
    private void fillBackHeadData(DynamicObject guaranteeContract,List<String> fillBackFields){
        for (String fillBackField : fillBackFields) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),fillBackField,guaranteeContract.get(fillBackField));
        }
        BigDecimal contractDutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit((Long) guaranteeContract.getPkValue());
        this.getModel().setValue("dutyamount", contractDutyAmt);
    }

    /**
     * 是否是变更担保合同
     */
    private boolean isChangeGuaContract(){
        // Compares against `applytype` on every call, so the result follows the current value, not
        // the value the bill was opened with.
        return GuaContractApplTypeEnum.isChangeApply((String) this.getModel().getValue("applytype"));
    }

    /**
     * 已提交的变更申请：提示相对原担保合同被修改的字段
     */
    private void tipUpdatedFields(){
        String billStatus = (String)this.getModel().getValue("billstatus");
        if(BillStatusEnum.SUBMIT.getValue().equals(billStatus) && this.isChangeGuaContract()){
            StringBuilder sb = new StringBuilder();
            DynamicObject guaContractF7 = (DynamicObject) this.getModel().getValue("guacontract");
            // `guacontract` is assumed to be set for a change application, because its primary key
            // is read without a null check.
            DynamicObject guaContract = TmcDataServiceHelper.loadSingle(guaContractF7.getPkValue(), "gm_guaranteecontract");
            DataEntityPropertyCollection propertys = this.getModel().getDataEntityType().getProperties();
            boolean isChangedEntrys = false;
            boolean isChanged = false;
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Map<String, Object> newDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(dataEntity, true);
            Map<String, Object> oldDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(guaContract, true);
            // Each differing key maps to a two-item list. Item 0 is the contract's value and item
            // 1 is the bill's value, which matches the old-then-new order of the arguments.
            Map<String, List<Object>> diffs = DynamicObjectCompareHelper.entriesDiffering(oldDataEntity, newDataEntity);
            for (IDataEntityProperty property : propertys) {
                //修改的字段名
                String name = property.getName();
                //字段显示名称
                LocaleString displayName = property.getDisplayName();
                // Entry properties are not listed field by field; any entry difference is reported
                // once as a single guarantee information line. Rows are matched by one key per
                // entry, in the order of CONTRACT_ENTRY_NAMES.
                if(GuaranteeContractHelper.CONTRACT_ENTRY_NAMES.contains(name)){
                    if (LetterOfGuaranteeHelper.isChangePropForEntryGrid(guaContract, dataEntity, GuaranteeContractHelper.CONTRACT_ENTRY_NAMES, Arrays.asList("a_guaranteeorg","b_guaranteedorg","e_ensure","a_ensure","m_pleg","p_pleg"))) {
                        isChangedEntrys = true;
                    }
                    continue;
                }

                // Header fields outside `FILLBACKFILEDS` are ignored even when they differ,
                // because the change application carries only those fields from the contract.
                if(!diffs.containsKey(name) || !FILLBACKFILEDS.contains(name)){
                    continue;
                }
                List<Object> objects = diffs.get(name);
                Object oldVal = objects.get(0);
                Object newVal = objects.get(1);
                //获取控件
                Control control = this.getControl(name);
                isChanged = true;
                if("beneficiary".equals(name)){
                    continue;
                }

                // References, dropdown fields and booleans are reported only as "changed", without
                // values, since printing them would not give readable text.
                if(oldVal instanceof DynamicObject || newVal instanceof DynamicObject || control instanceof ComboEdit || oldVal instanceof Boolean){
                    sb.append(displayName)
                            .append(ResManager.loadKDString("有修改","LetterOfGuaApplyChangeEdit_9", "tmc-gm-formplugin",new Object[0]))
                            .append('\n');
                }else if (control instanceof DecimalEdit){
                    // Decimals are shown with 4 decimal places, rounded half up, and a null new
                    // value counts as zero. For example, 1000 changed to null prints as
                    // "1000.0000" to "0.0000".
                    BigDecimal oldV = (BigDecimal)oldVal;
                    oldVal = oldV.setScale(4,RoundingMode.HALF_UP);
                    BigDecimal newV = newVal == null ? BigDecimal.ZERO : (BigDecimal)newVal;
                    newVal = newV.setScale(4,RoundingMode.HALF_UP);
                    sb.append(displayName).append(' ')
                            .append(ResManager.loadKDString("从","LetterOfGuaApplyChangeEdit_4", "tmc-gm-formplugin",new Object[0]))
                            .append(' ').append(oldVal)
                            .append(' ').append(ResManager.loadKDString("修改为","LetterOfGuaApplyChangeEdit_5", "tmc-gm-formplugin",new Object[0]))
                            .append(' ').append(newVal)
                            .append('\n');
                }else{
                    sb.append(displayName).append(' ')
                            .append(ResManager.loadKDString("从","LetterOfGuaApplyChangeEdit_4", "tmc-gm-formplugin",new Object[0]))
                            .append(' ').append(oldVal)
                            .append(' ').append(ResManager.loadKDString("修改为","LetterOfGuaApplyChangeEdit_5", "tmc-gm-formplugin",new Object[0]))
                            .append(' ').append(newVal)
                            .append('\n');
                }
            }

            // The heading and field lines are added only when a header field changed. The entry
            // line is appended after them when any entry changed.
            StringBuilder stringBuilder = new StringBuilder();
            if (isChanged) {
                stringBuilder.append(ResManager.loadKDString("以下字段有修改：", "LetterOfGuaApplyChangeEdit_6", "tmc-gm-formplugin", new Object[0]))
                        .append('\n')
                        .append(sb);
            }
            if (isChangedEntrys) {
                stringBuilder.append(ResManager.loadKDString("担保信息有修改", "LetterOfGuaApplyChangeEdit_7", "tmc-gm-formplugin", new Object[0]));
            }
            if (isChanged || isChangedEntrys) {
                this.getView().showTipNotification(stringBuilder.toString());
            }
        }
    }
}
