/*
 * Turns the "guaranteedorgtext" text field into an organisation picker tied to the guarantee
 * contract chosen in "gmbillno". A click first checks that a contract is chosen, then opens a
 * BOSORG list narrowed to that contract's guaranteed organisations. When the list closes, the
 * picked id is written to "guaranteedorg" and the name to the text field. The flow always runs
 * click, then showF7, then addCustomFilter, then closedCallBack, joined by the action id. Clearing
 * the text by hand resets the hidden id to 0 so the two fields never disagree.
 */
package kd.tmc.gm.formplugin.common;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

public class DebtRegisterF7Edit extends AbstractBasePlugIn{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() never fires for the text field, because it is a plain
        // text control and not a base-data field.
        addClickListeners("guaranteedorgtext");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();
        if("guaranteedorgtext".equals(key)){
            // The form id decides where "gmbillno" lives: an entry column on the dynamic form, a
            // header field on the plain form.
            String formId = this.getView().getFormShowParameter().getFormId();
            if("gm_debt_register_dynamic".equals(formId)){
                // On the dynamic form the contract is read from the currently focused row of
                // "debtregisterdetails", so each detail row can have its own contract.
                Integer rowIndex = getModel().getEntryCurrentRowIndex("debtregisterdetails");
                DynamicObject gmContract = (DynamicObject) getModel().getValue("gmbillno",rowIndex);
                if(EmptyUtil.isEmpty(gmContract)){
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“担保单据编号”","DebtRegisterF7Edit_0",
                            "tmc-gm-formplugin",new Object[0]), new Object[0]));
                    return;
                }
            } else if("gm_debt_register".equals(formId)){
                DynamicObject gmContract = (DynamicObject) getModel().getValue("gmbillno");
                if(EmptyUtil.isEmpty(gmContract)){
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“担保单据编号”","DebtRegisterF7Edit_0",
                            "tmc-gm-formplugin",new Object[0]), new Object[0]));
                    return;
                }
            }
            // Forms with any other id skip the contract check and open the list straight away.
            showF7(key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("guaranteedorgtext".equals(key)) {
            // Only the first change is inspected, which matches a single header text field.
            Object newValue = changeSet[0].getNewValue();
            if(EmptyUtil.isEmpty(newValue)){
                // An id of 0 clears the base-data link, so an emptied text field leaves no stale
                // organisation behind.
                getModel().setValue("guaranteedorg",0L);
            }
        }
    }

    private void showF7(String textField) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(OppUnitTypeEnum.BOSORG.getValue(), false, 3, true);
        addCustomFilter(lsp);
        lsp.setCustomParam("orgFuncId", "08");
        // The text field key doubles as the callback action id, which is what closedCallBack
        // compares against "guaranteedorgtext".
        lsp.setCloseCallBack(new CloseCallBack(this, textField));
        getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("guaranteedorgtext".equals(actionId)) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection)e.getReturnData();
            if (selectedRowCol == null) {
                return;
            }
            // Only the first selected row is used; the list may allow more, but only one
            // organisation is stored.
            Long selectPk =(Long) selectedRowCol.get(0).getPrimaryKeyValue();
            String name = selectedRowCol.get(0).getName();
            // The id is set without a data-changed event. The following setValue on the text field
            // does raise propertyChanged, but with a non-empty name, so the id just set is not
            // reset to 0.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "guaranteedorg", selectPk);
            this.getModel().setValue(actionId, name);
        }
    }

    protected void addCustomFilter(ListShowParameter lsp) {
        String formId = this.getView().getFormShowParameter().getFormId();
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
        // For unknown form ids gmContract stays null and no filter is added, so the list is
        // unrestricted.
        DynamicObject gmContract = null;
        if("gm_debt_register_dynamic".equals(formId)){
            Integer rowIndex = getModel().getEntryCurrentRowIndex("debtregisterdetails");
            gmContract = (DynamicObject) getModel().getValue("gmbillno",rowIndex);
        } else if("gm_debt_register".equals(formId)){
            gmContract = (DynamicObject) getModel().getValue("gmbillno");
        }

        if(gmContract != null){
            QFilter qFilter = new QFilter("id", "=",gmContract.getPkValue());
            // The query flattens the contract's guaranteed-org entry, giving one result row per
            // entry row; e.g. a contract with rows typed ORG, TMCORG and another type yields three
            // rows, of which two ids are kept below.
            DynamicObjectCollection guaranteedOrgDoList = QueryServiceHelper.query("gm_guaranteecontract","entry_guaranteedorg.b_reguaranteetype,entry_guaranteedorg.b_guaranteedorg", qFilter.toArray());
            Set<Long> guaranteedOrgSet = new HashSet<>(guaranteedOrgDoList.size());
            if (EmptyUtil.isNoEmpty(guaranteedOrgDoList)) {
                for (DynamicObject guaranteedOrgDo : guaranteedOrgDoList){
                    String guaranteedType =  guaranteedOrgDo.getString("entry_guaranteedorg.b_reguaranteetype");
                    if(GuaranteeTypeEnum.ORG.getValue().equals(guaranteedType) || GuaranteeTypeEnum.TMCORG.getValue().equals(guaranteedType)){
                        guaranteedOrgSet.add(guaranteedOrgDo.getLong("entry_guaranteedorg.b_guaranteedorg"));
                    }
                }
            }
            // The filter is added whenever a contract exists, even when no entry row qualified and
            // the set is empty.
            lspQFilter.add(new QFilter("id", "in", guaranteedOrgSet));
        }
    }

}
