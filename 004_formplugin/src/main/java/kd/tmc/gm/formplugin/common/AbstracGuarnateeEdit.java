/*
 * Drives a guarantee bill form by keeping several groups of entries consistent with the header
 * amount, currency and guarantee way: the guarantor and guaranteed-party entries, the ensure
 * entries, and the mortgage and pledge entries. Field edits arrive through propertyChanged and
 * beforeFieldPostBack. F7 pickers are narrowed in beforeF7Select, and their picks come back
 * through closedCallBack, keyed by the action id set on each picker. The header flag
 * iscrossguarantee is state that most handlers read: when it is set, each guarantor row is paired
 * by index with a guaranteed row, and adds, deletes, type changes and amount recalculation are
 * mirrored across the pair. Ratios are percentages of the header amount, and amounts derived from
 * them are rounded half-up to the currency's amtprecision, or to 6 places when no currency is set.
 */
package kd.tmc.gm.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeWayEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;
import kd.tmc.gm.common.enums.UseRangeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for guarantee bill edit plug-ins. Subclasses inherit all the event handling below
 * and can reuse the protected helpers for the date range, default ensure values, pledge values,
 * picker filtering and writing picked bills into rows.
 */
public abstract class AbstracGuarnateeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plug-in as the before-F7 listener of the mortgage picker, the pledge picker
     * and both quota pickers, so beforeF7Select receives all four. It also listens to the advanced
     * toolbar, whose buttons itemClick turns into entry operations on the active tab.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit morF7 = this.getControl("m_pleg");
        morF7.addBeforeF7SelectListener(this);
        BasedataEdit pleF7 = this.getControl("p_pleg");
        pleF7.addBeforeF7SelectListener(this);
        Toolbar toolbar = getView().getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
        BasedataEdit guaranteeQuotaEdit = getView().getControl("a_guaranteequota");
        guaranteeQuotaEdit.addBeforeF7SelectListener(this);
        BasedataEdit guaranteedQuotaEdit = getView().getControl("b_guaranteequota");
        guaranteedQuotaEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Runs after a bill is loaded into the form. The guarantee-way tabs are shown first, then the
     * values of picked mortgage and pledge bills are refreshed, the must-input rule and the
     * guarantor type list are set, and the guarantor duty amounts are recomputed last, which ends
     * by clearing the dirty flag.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        handleReGuaranteeWay();
        // 可能会修改质押信息的质押金额、总质押金额
        handleEntryMorPle();
        controlReGuaranteeWay();
        initIsCrossGuarantee();
        handlerGuaEntryDutyAmt();
    }

    /**
     * Derives each guarantor row's duty amount as its ratio share of the contract duty amount that
     * the helper returns for this bill id. Example: a_gratio 40, a duty amount of 1000 and
     * amtprecision 2 give 40 × 1000 / 100 = 400.00. When the helper returns an empty amount, no
     * row is touched and the dirty flag is left alone.
     */
    private void handlerGuaEntryDutyAmt() {
        Long contractId = (Long)this.getModel().getValue("id");
        BigDecimal dutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit(contractId);
        if(EmptyUtil.isEmpty(dutyAmt)){
            return;
        }
        boolean isCrossGuarantee = (Boolean)this.getModel().getValue("iscrossguarantee");
        DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
        Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue("currency");
        int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
        for (DynamicObject guaOrgDo : guaOrgEntry) {
            // In cross-guarantee mode the row whose guarantor is the bill's own org is skipped and
            // keeps its stored duty amount.
            if (isCrossGuarantee && orgId.equals(guaOrgDo.getLong("a_guaranteeorg"))) {
                continue;
            }
            guaOrgDo.set("a_gdutyamount", guaOrgDo.getBigDecimal("a_gratio").multiply(dutyAmt).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP));
        }
        // The dirty flag is cleared after the refresh, so opening a bill does not mark it as
        // modified merely because these derived amounts were rewritten.
        this.getView().updateView("entry_guaranteeorg");
        this.getModel().setDataChanged(false);
    }

    /**
     * Each toolbar button is turned into an operation on whichever tab is active; rowBtnClick
     * builds the operation key from the tab key. Other item keys are ignored here.
     */
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "addentry":
                rowBtnClick("newentry");
                break;
            case "delentry":
                rowBtnClick("deleteentry");
                break;
            case "copyentry":
                rowBtnClick("copyentryrow");
                break;
            default:
                break;
        }
    }

    /**
     * 创建界面时：带出默认币种
     * @param e 创建新事件
     */
    @Override
    public void afterCreateNewData( EventObject e ) {
        // 币种
        defCurrency();
    }

    /**
     * A row added to an ensure entry gets its type and guarantor copied from the first guarantor
     * row. The operation key only has to contain newentry, so keys built by rowBtnClick, such as
     * ensurenewentry, match. The entry name is read from the entryId parameter of the operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        // 新增行后带出默认值
        if( args.getOperateKey().contains( "newentry" )){
            AbstractOperate op = (AbstractOperate) args.getSource();
            String entityName = String.valueOf(op.getParameter().get( "entryId" ));
            handleByAddRow( entityName );
        }
    }

    /**
     * Defaults are filled here only for the two party entries. Only index 0 of the row data is
     * used, so when several rows are added at once, only the first of them gets defaults.
     */
    @Override
    public void afterAddRow( AfterAddRowEventArgs e ) {
        super.afterAddRow( e );
        String entryName = e.getEntryProp().getName();
        if("entry_guaranteeorg".equals(entryName) || "entry_guaranteedorg".equals(entryName)){
            handleGuaTypeByAddRow(entryName, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    /**
     * In cross-guarantee mode, deleting guarantor rows also deletes the guaranteed rows at the
     * same indexes, which keeps the two entries paired row by row. Deleting guaranteed rows never
     * touches the guarantor entry.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        boolean isCrossGuarantee = (Boolean) this.getModel().getValue("iscrossguarantee");
        if ("entry_guaranteeorg".equals(entryName) && isCrossGuarantee) {
            this.getModel().deleteEntryRows("entry_guaranteedorg", e.getRowIndexs());
        }
    }

    /**
     * Fills a new party row. A guarantor row gets 100 percent and the full header amount; in
     * cross-guarantee mode it also creates the paired guaranteed row. That row's own afterAddRow
     * call lands in the second branch, which sets 100 percent and returns. Outside cross mode, a
     * new guaranteed row instead gets what is left of 100 percent and of the header amount after
     * the rows above it.
     */
    private void handleGuaTypeByAddRow(String entityName, int rowIdx) {
        boolean isCrossGuarantee = (Boolean) this.getModel().getValue("iscrossguarantee");
        if ("entry_guaranteeorg".equals(entityName)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_gratio", Constants.ONE_HUNDRED, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_gamount", this.getModel().getValue("amount"), rowIdx);
            if (isCrossGuarantee) {
                this.getModel().createNewEntryRow("entry_guaranteedorg");
            }
        } else if ("entry_guaranteedorg".equals(entityName)) {
            BigDecimal bizAmt = (BigDecimal)this.getModel().getValue("amount");
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gratio", Constants.ONE_HUNDRED, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", this.getModel().getValue("amount"), rowIdx);
            if (isCrossGuarantee) {
                return;
            }
            DynamicObjectCollection guaranteedCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
            BigDecimal sumRatio = BigDecimal.ZERO;
            BigDecimal sumAmount = BigDecimal.ZERO;
            boolean isShow = true;
            // Sums the ratio and amount of the rows above rowIdx. Example: rows above at 60 and 30
            // percent of an amount of 1000 leave the new row 10 percent and an amount of 100. If
            // rowIdx runs past the collection, the last row is read again for the rest of the loop
            // and isShow is cleared, so no tip is shown.
            for (int i = 0; i < rowIdx; i++) {
                int j = i;
                if (i > guaranteedCollection.size() - 1) {
                    isShow = false;
                    j = guaranteedCollection.size() - 1;
                }
                DynamicObject guaranteedEntry = guaranteedCollection.get(j);
                sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
                sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
            }
            // When the rows above already total more than 100 percent, the new row is set to a
            // zero ratio and a zero amount instead of a negative remainder.
            if (sumRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
                if (isShow) {
                    this.getView().showTipNotification(ResManager.loadKDString("被担保比例之和不允许大于100%。", "AbstracGuarnateeEdit_4", "tmc-gm-formplugin"));
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gratio", Constants.ZERO, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", Constants.ZERO, rowIdx);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", bizAmt.subtract(sumAmount), rowIdx);
            }
        }
    }

    /**
     * Dispatches on the name of the changed field. Only the first entry of the change set is read,
     * so each case works on a single row index and its old and new values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        switch (key){
            case "a_guaranteetype":
                // 清除
                handleAGuaranteeType(newVal, rowIdx);
                break;
            case "a_guaranteeorgtext":
                handleAGuaranteeOrgText(newVal, rowIdx);
                break;
            case "a_gratio":
                checkGRatio("a_gamount", (BigDecimal)newVal, rowIdx);
                break;
            case "a_gamount":
                checkGAmount("a_gratio", (BigDecimal)newVal, (BigDecimal)e.getChangeSet()[0].getOldValue(), rowIdx);
                break;
            case "b_reguaranteetype":
                // 清除
                handleBreGuaranteeType(newVal, rowIdx);
                break;
            case "b_gratio":
                checkGRatio("b_gamount", (BigDecimal) newVal, rowIdx);
                // First the edited row's amount follows its new ratio, then the whole guaranteed
                // entry is rebalanced. The old ratio is passed so that the row can be restored
                // when the total goes over 100 percent.
                checkGuaranteedRatio((BigDecimal)oldVal, rowIdx);
                break;
            case "b_gamount":
                checkGAmount("b_gratio", (BigDecimal)newVal, (BigDecimal)oldVal, rowIdx);
                // Same order for an amount edit: the row's ratio is derived first, then the entry
                // is balanced against the header amount, with the old amount kept for a restore.
                checkGuaranteedAmount((BigDecimal)oldVal, rowIdx);
                break;
            case "creditortype":
                handleCreditorType();
                break;
            // 担保方式
            case "guaranteeway":
                handleReGuaranteeWay();
                break;
            case "e_type":
                handleChangeEType("ensureentity", "e_ensure", "e_ensuretext");
                break;
            case "a_type":
                handleChangeEType("ensureamtentity", "a_ensure", "a_ensuretext");
                break;
            case "e_ensurerate":
                handleEnsureRate("ensureentity", "e_ensurerate", "e_amount");
                break;
            case "a_ensurerate":
                handleEnsureRate("ensureamtentity", "a_ensurerate", "a_amount");
                break;
            case "amount":
                handleAmount();
                break;
            case "e_amount":
                handleRowAmount("ensureentity", "e_amount", "e_ensurerate");
                break;
            case "a_amount":
                handleRowAmount("ensureamtentity", "a_amount", "a_ensurerate");
                break;
            // 质押信息新增行选择 赋值信息
            case "m_pleg":
                pledgeBaseSelect(e, "mortgage");
                break;
            case "p_pleg":
                pledgeBaseSelect(e, "pledge");
                break;
            // Mortgage and pledge pickers only offer bills in the bill's currency (see
            // openPledgeBillList). A currency change therefore clears every pick in both entries
            // together with its pledged and total values.
            case "currency":
                // 修改币种，商业质押物、动产质押清空
                clearEntrys("morentity", "m_pleg", "m_pledgevalue", "m_totalpledgevalue");
                clearEntrys("pletgageentity", "p_pleg", "p_pledgevalue", "p_totalpledgevalue");
                break;
            case "isneedreg":
                controlReGuaranteeWay();
                break;
            // Switching cross guarantee empties both party entries, so no rows paired under the
            // old mode remain. The guarantor type list is then rebuilt for the new mode.
            case "iscrossguarantee":
                getModel().deleteEntryData("entry_guaranteeorg");
                getModel().deleteEntryData("entry_guaranteedorg");
                initIsCrossGuarantee();
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes a row's amount from its ratio as header amount × ratio / 100, rounded half-up to
     * the currency precision, or to 6 places with no currency. Example: amount 2000, ratio 15 and
     * precision 2 give 300.00. An empty ratio sets the amount to 0 before any division is
     * attempted.
     */
    private void checkGRatio(String propName, BigDecimal val, int rowIdx) {
        BigDecimal amount = (BigDecimal)getModel().getValue("amount");
        if(EmptyUtil.isEmpty(val)){
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propName, 0, rowIdx);
            return;
        }
        DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue("currency");
        int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
        BigDecimal gAmt = amount.multiply(val).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propName, gAmt, rowIdx);
    }

    /**
     * Rebalances the guaranteed entry after a ratio edit. Every row except the last is summed, and
     * the last row gets the remaining ratio and amount. Example: rows above the last at 50 and 30
     * percent leave the last row 20 percent and the header amount minus their amounts. If those
     * rows total more than 100, a tip is shown and the edited row gets back its old ratio, with an
     * amount recomputed from it.
     */
    private void checkGuaranteedRatio(BigDecimal oldVal, int rowIdx) {
        BigDecimal amount = (BigDecimal)getModel().getValue("amount");
        DynamicObjectCollection guaranteedCollection = getModel().getEntryEntity("entry_guaranteedorg");
        BigDecimal sumRatio = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (int i = 0; i < guaranteedCollection.size() - 1; i ++) {
            DynamicObject guaranteedEntry = guaranteedCollection.get(i);
            sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
            sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
        }
        if (sumRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("被担保比例之和不允许大于100%。", "AbstracGuarnateeEdit_4", "tmc-gm-formplugin"));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gratio", oldVal, rowIdx);
            DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue("currency");
            int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount",
                    amount.multiply(oldVal).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP), rowIdx);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), guaranteedCollection.size() - 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", amount.subtract(sumAmount), guaranteedCollection.size() - 1);
        }
    }

    /**
     * Shared by both party entries. propName names the ratio field to derive, and the amount field
     * to restore on rejection is chosen from it. With no header amount, the method only asks for
     * one. An amount above the header amount gets a tip that names the side, and the old amount is
     * written back.
     */
    private void checkGAmount(String propName, BigDecimal val, BigDecimal oldVal, int rowIdx) {
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        if(EmptyUtil.isEmpty(amount)){
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“担保合约金额”。", "AbstracGuarnateeEdit_0", "tmc-gm-formplugin"));
            return;
        }
        if(EmptyUtil.isNoEmpty(amount) && amount.compareTo(val) < 0){
            if ("a_gratio".equals(propName)) {
                this.getView().showTipNotification(ResManager.loadKDString("担保金额不允许大于担保合约金额。", "AbstracGuarnateeEdit_1", "tmc-gm-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("被担保金额不允许大于担保合约金额。", "AbstracGuarnateeEdit_3", "tmc-gm-formplugin"));
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_gratio".equals(propName) ? "a_gamount" : "b_gamount", oldVal, rowIdx);
            return;
        }
        if(EmptyUtil.isEmpty(val)){
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propName, 0, rowIdx);
            return;
        }
        // ratio = 100 × amount / header amount, kept to 6 places. Example: 250 out of 1000 gives
        // 25.000000.
        BigDecimal ratio = Constants.ONE_HUNDRED.multiply(val).divide(amount, 6, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propName, ratio, rowIdx);
    }

    /**
     * Amount-side counterpart of checkGuaranteedRatio. It sums every row except the last and gives
     * the last row the remaining ratio and amount. If those rows exceed the header amount, the
     * edited row is restored to oldVal with a ratio recomputed from it; for example, oldVal 300
     * out of 1200 gives 25.000000.
     */
    private void checkGuaranteedAmount(BigDecimal oldVal, int rowIdx) {
        BigDecimal amount = (BigDecimal)getModel().getValue("amount");
        // Without a header amount checkGAmount has already asked for it; there is nothing to balance.
        if (EmptyUtil.isEmpty(amount)) {
            return;
        }
        DynamicObjectCollection guaranteedCollection = getModel().getEntryEntity("entry_guaranteedorg");
        BigDecimal sumRatio = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (int i = 0; i < guaranteedCollection.size() - 1; i ++) {
            DynamicObject guaranteedEntry = guaranteedCollection.get(i);
            sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
            sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
        }
        if (sumAmount.compareTo(amount) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("被担保金额之和不允许大于担保合约金额", "AbstracGuarnateeEdit_5", "tmc-gm-formplugin"));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gratio",
                    Constants.ONE_HUNDRED.multiply(oldVal).divide(amount, 6, RoundingMode.HALF_UP), rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", oldVal, rowIdx);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), guaranteedCollection.size() - 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", amount.subtract(sumAmount), guaranteedCollection.size() - 1);
        }
    }

    /**
     * Rebuilds the guarantor type dropdown. In cross-guarantee mode it offers only the ORG and
     * TMCORG types; otherwise TMCBANK, TMCNOTBANK and PARTNER follow, five items in all.
     */
    private void initIsCrossGuarantee() {
        List<ComboItem> items = new ArrayList<>(2);
        boolean isCrossGuarantee = (Boolean) this.getModel().getValue("iscrossguarantee");
        items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.ORG.getValue())), GuaranteeTypeEnum.ORG.getValue()));
        items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCORG.getValue())), GuaranteeTypeEnum.TMCORG.getValue()));
        if (!isCrossGuarantee) {
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCBANK.getValue())), GuaranteeTypeEnum.TMCBANK.getValue()));
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCNOTBANK.getValue())), GuaranteeTypeEnum.TMCNOTBANK.getValue()));
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.PARTNER.getValue())), GuaranteeTypeEnum.PARTNER.getValue()));
        }
        ComboEdit property = (ComboEdit)this.getControl("a_guaranteetype");
        property.setComboItems(items);
    }

    /**
     * countorguaway is required exactly while isneedreg is set. This runs on load and again
     * whenever that flag changes.
     */
    private void controlReGuaranteeWay() {
        boolean isNeedReg = (Boolean)this.getModel().getValue("isneedreg");
        TmcViewInputHelper.registerMustInput(getView(), isNeedReg, "countorguaway");
    }


    /**
     * Both pledge pickers pass an empty prefix, so their close-callback action id is just mortgage
     * or pledge, the values closedCallBack switches on. The quota pickers use the row index of the
     * cell being picked.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String propName = args.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
        int rowIndex = args.getRow();

        switch (propName){
            case "m_pleg":
                openPledgeBillList("mortgage", "", "entry_guaranteeorg", "entry_guaranteedorg", formShowParameter, args);
                break;
            case "p_pleg":
                openPledgeBillList("pledge", "", "entry_guaranteeorg", "entry_guaranteedorg", formShowParameter, args);
                break;
            case "a_guaranteequota":
                filterGuaranteeQuota(args, rowIndex);
                break;
            case "b_guaranteequota":
                filterGuaranteedQuota(args, rowIndex);
                break;
            default:
                break;
        }

    }

    /**
     * Before the guarantor quota picker opens, this requires a guarantor entry, then a type and a
     * guarantor on the row, then a begin date. On the first one missing, it shows a tip and
     * cancels the picker. The quota filter is built from the guarantor and the begin date, and the
     * pick comes back to closedCallBack under a_guaranteequota, where the available quota is
     * checked.
     */
    private void filterGuaranteeQuota (BeforeF7SelectEvent event, int rowIndex) {
        DynamicObjectCollection guaranteeEntry = getModel().getEntryEntity("entry_guaranteeorg");
        if (EmptyUtil.isEmpty(guaranteeEntry)) {
            this.getView().showTipNotification(ResManager.loadKDString("担保人分录信息不能为空", "AbstracGuarnateeEdit_6", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        Object guaranteeType = this.getModel().getValue("a_guaranteetype", rowIndex);
        if (EmptyUtil.isEmpty(guaranteeType)){
            this.getView().showTipNotification(ResManager.loadKDString("担保人类型不能为空", "AbstracGuarnateeEdit_7", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        Object guaranteeOrgId = this.getModel().getValue("a_guaranteeorg", rowIndex);
        if (EmptyUtil.isEmpty(guaranteeOrgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("担保人不能为空", "AbstracGuarnateeEdit_8", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        Date beginDate = (Date) this.getModel().getValue("begindate");
        if (EmptyUtil.isEmpty(beginDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("预计担保开始日期不能为空", "AbstracGuarnateeEdit_9", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        //过滤担保额度
        ListFilterParameter listFilterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(GuaranteeQuotaHelper.getGuaranteeQuotaFilter(guaranteeOrgId, beginDate));

        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "a_guaranteequota"));
    }

    /**
     * Same checks and callback for the guaranteed side, except that the guaranteed party may be
     * empty when the type is OTHER. The type itself is also passed to the quota filter.
     */
    private void filterGuaranteedQuota(BeforeF7SelectEvent event, int rowIndex) {
        DynamicObjectCollection guaranteedEntry = getModel().getEntryEntity("entry_guaranteedorg");
        if (EmptyUtil.isEmpty(guaranteedEntry)) {
            this.getView().showTipNotification(ResManager.loadKDString("被担保人分录信息不能为空", "AbstracGuarnateeEdit_10", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        Object reGuaranteeType = this.getModel().getValue("b_reguaranteetype", rowIndex);
        if (EmptyUtil.isEmpty(reGuaranteeType)){
            this.getView().showTipNotification(ResManager.loadKDString("被担保人类型不能为空", "AbstracGuarnateeEdit_11", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        Object guaranteedOrgId = this.getModel().getValue("b_guaranteedorg", rowIndex);
        if (!GuaranteeTypeEnum.OTHER.getValue().equals(reGuaranteeType) && EmptyUtil.isEmpty(guaranteedOrgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("被担保人不能为空", "AbstracGuarnateeEdit_12", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        Date beginDate = (Date) this.getModel().getValue("begindate");
        if (EmptyUtil.isEmpty(beginDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("预计担保开始日期不能为空", "AbstracGuarnateeEdit_13", "tmc-gm-formplugin"));
            event.setCancel(true);
            return;
        }

        //过滤担保额度
        ListFilterParameter listFilterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(GuaranteeQuotaHelper.getGuaranteedQuotaFilter((String) reGuaranteeType, guaranteedOrgId, beginDate));

        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "b_guaranteequota"));
    }

    /**
     * Keeps begindate on or after bizdate: an earlier begin date is moved up to bizdate, and the
     * picker's minimum date is set to bizdate. With no bizdate set, neither step happens.
     */
    protected void controlDateRange(){
        DateEdit date = (DateEdit)getView().getControl("begindate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        Date beginDate = (Date) this.getModel().getValue("begindate");
        if(beginDate != null && bizDate != null){
            if(beginDate.before(bizDate)){
                this.getModel().setValue("begindate", bizDate);
            }
        }
        if(bizDate != null){
            date.setMinDate(bizDate);
        }
    }

    // 债权人类型变化时清空债权人
    private void handleCreditorType() {
        this.getModel().setValue("creditor", 0L);
    }

    // 更改被担保人类型时清空被担保人，本组织时带出当前组织
    private void handleBreGuaranteeType(Object val, int rowIdx) {
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorg", 0L, rowIdx);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorgtext", "", rowIdx);
        // For the ORG type, the header org is filled in as the guaranteed party, both its primary
        // key and its name text; without a header org the row stays cleared.
        if(GuaranteeTypeEnum.ORG.getValue().equals(val)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org != null){
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorg", org.getPkValue(), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorgtext", org.getString("name"), rowIdx);
            }
        }
    }

    /**
     * In cross-guarantee mode, text typed as a guarantor name is copied to the paired guaranteed
     * row, and that row's id is cleared, so both rows name the same free-text party.
     */
    private void handleAGuaranteeOrgText(Object val, int rowIdx) {
        boolean isCrossGuarantee = (Boolean) this.getModel().getValue("iscrossguarantee");
        if (isCrossGuarantee) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorg", 0L, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorgtext", val, rowIdx);
        }
    }

    // 清空担保人信息，更改担保人类型时
    private void handleAGuaranteeType(Object val, int rowIdx) {
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_guaranteeorg", 0L, rowIdx);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_guaranteeorgtext", "", rowIdx);
        // In cross mode the paired guaranteed row takes the same type and loses its party, so the
        // pair stays in step before any ORG default is applied below.
        boolean isCrossGuarantee = (Boolean) this.getModel().getValue("iscrossguarantee");
        if (isCrossGuarantee) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_reguaranteetype", val, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorg", 0L, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorgtext", "", rowIdx);
        }
        if(GuaranteeTypeEnum.ORG.getValue().equals(val)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org != null){
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_guaranteeorg", org.getPkValue(), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_guaranteeorgtext", org.getString("name"), rowIdx);
                // 交叉担保时被担保人同步为本组织
                if (isCrossGuarantee) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorg", org.getPkValue(), rowIdx);
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_guaranteedorgtext", org.getString("name"), rowIdx);
                }
            }
        }
    }

    // 判断是否已填写 "本组织" 信息
    private boolean checkOrg(Object val, int rowIdx, String propName, boolean flag) {
        // Returns whether another row of the chosen entry already has type val: flag true searches
        // the guarantor entry and false searches the guaranteed entry. The row being edited is
        // skipped only when propName is that entry's type field, so the incoming value is not
        // counted against itself.
        if (flag) {
            DynamicObjectCollection guaCollection = this.getModel().getEntryEntity("entry_guaranteeorg");
            for(int i = 0; i < guaCollection.size(); i++){
                if (!"a_guaranteetype".equals(propName) || i != rowIdx) {
                    if (val.equals(guaCollection.get(i).get("a_guaranteetype"))) {
                        return true;
                    }
                }
            }
        } else {
            DynamicObjectCollection reGuaCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
            for(int i = 0; i < reGuaCollection.size(); i++){
                if (!"b_reguaranteetype".equals(propName) || i != rowIdx) {
                    if (val.equals(reGuaCollection.get(i).get("b_reguaranteetype"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The default currency is the base currency of the bill's org; without an org, nothing is set.
     */
    private void defCurrency(){
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(orgDO)) {
            return;
        }
        DynamicObject ccyDO = TmcBusinessBaseHelper.getBaseCurrency(orgDO.getLong("id"));
        this.getModel().setValue("currency", ccyDO);
    }

    // 按担保方式显示对应页签
    private void handleReGuaranteeWay() {
        Object guaWay = this.getModel().getValue("guaranteeway");
        // Every guarantee-way tab is hidden first. Only the tabs whose way value is contained in
        // the guaranteeway value are shown again, so one value can turn on several tabs. The
        // toolbar and advanced panel stay visible only while a way is chosen.
        this.getView().setVisible(false, "tabensure", "tabensureamt", "tabmortgage", "tabpledge", "advconap");
        this.getView().setVisible(EmptyUtil.isNoEmpty(guaWay), "advcontoolbarap", "advconap");
        String way = String.valueOf(guaWay);
        // The first tab shown, in the order ensure, ensure amount, mortgage, pledge, becomes the
        // active tab. If none matches, an empty key is passed to activeTab.
        String tabKey = "";
        if(way.contains(GuaranteeWayEnum.ENSURE.getValue())){
            tabKey = "tabensure";
            this.getView().setVisible(true, "tabensure");
            // Shown ensure tabs also get empty type cells filled from the first guarantor row.
            setDefaultVal("ensureentity", "e_type", "e_ensure");
        }
        if(way.contains(GuaranteeWayEnum.ENSUAMT.getValue())){
            if(EmptyUtil.isEmpty(tabKey)){
                tabKey = "tabensureamt";
            }
            this.getView().setVisible(true, "tabensureamt");
            setDefaultVal("ensureamtentity", "a_type", "a_ensure");
        }
        if(way.contains(GuaranteeWayEnum.MORTGAGE.getValue())){
            if(EmptyUtil.isEmpty(tabKey)){
                tabKey = "tabmortgage";
            }
            this.getView().setVisible(true, "tabmortgage");
        }
        if(way.contains(GuaranteeWayEnum.PLEDGE.getValue())){
            if(EmptyUtil.isEmpty(tabKey)){
                tabKey = "tabpledge";
            }
            this.getView().setVisible(true, "tabpledge");
        }
        Tab tab = (Tab) getView().getControl("tabap");
        tab.activeTab(tabKey);
    }

    // 更新质押信息值（总质押金额、质押金额）
    private void handleEntryMorPle() {
        int morEntity = this.getModel().getEntryRowCount("morentity");
        int pleEntity = this.getModel().getEntryRowCount("pletgageentity");
        // The dirty flag is saved before and restored after, so rewriting these values taken from
        // the picked bills does not change whether the bill counts as modified.
        boolean dataChanged = this.getModel().getDataChanged();
        for (int i = 0; i < morEntity; i++) {
            Object mor = this.getModel().getValue("m_pleg", i);
            if(mor != null){
                this.getModel().setValue("m_pledgevalue", ((DynamicObject)mor).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("m_totalpledgevalue", ((DynamicObject)mor).getBigDecimal("totalpledgevalue"), i);
            }
        }
        for (int i = 0; i < pleEntity; i++) {
            Object ple = this.getModel().getValue("p_pleg", i);
            if(ple != null){
                this.getModel().setValue("p_pledgevalue", ((DynamicObject)ple).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("p_totalpledgevalue", ((DynamicObject)ple).getBigDecimal("totalpledgevalue"), i);
            }
        }
        this.getModel().setDataChanged(dataChanged);
    }

    // 切换方式默认带出担保人类型、担保人
    protected void setDefaultVal(String entry, String field, String baseField) {
        // Fills only rows whose type cell is empty, all with the first guarantor row's values; an
        // ORG guarantor type is written as TMCORG. Nothing happens when there are no guarantor
        // rows.
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
        if(EmptyUtil.isNoEmpty(guaOrgEntry)){
            Object guaType = guaOrgEntry.get(0).get("a_guaranteetype");
            Object guaOrg = guaOrgEntry.get(0).get("a_guaranteeorg");
            Object guaOrgText = guaOrgEntry.get(0).get("a_guaranteeorgtext");
            for (int i = 0; i < entryRowCount; i++) {
                Object enType = this.getModel().getValue(field, i);
                if(EmptyUtil.isEmpty(enType)){
                    this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(guaType) ? GuaranteeTypeEnum.TMCORG.getValue() : guaType, i);
                    this.getModel().setValue(baseField, guaOrg, i);
                    this.getModel().setValue(baseField + "text", guaOrgText, i);
                }
            }
        }

    }

    // 比例变化时重算当前行金额
    private void handleEnsureRate(String entity, String rateField, String amtField) {
        // Works on the entry's current row rather than a row index from the change set. An empty
        // rate sets the amount to 0.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entity);
        Object amt = this.getModel().getValue("amount");
        Object rate = this.getModel().getValue(rateField, rowIndex);
        if(EmptyUtil.isEmpty(rate)){
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), amtField, 0, rowIndex);
        }else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), amtField, getAmount(amt, rate), rowIndex);
        }
    }

    // 金额 × 比例 / 100
    private BigDecimal getAmount(Object amt, Object rate) {
        // Values that are not BigDecimal are parsed from their text. divide keeps the scale of the
        // product: 1000.00 × 12.5 = 12500.000, divided by 100, gives 125.000.
        BigDecimal amtBig = amt instanceof BigDecimal ? (BigDecimal) amt : new BigDecimal(amt.toString());
        BigDecimal rateBig = rate instanceof BigDecimal ? (BigDecimal) rate : new BigDecimal(rate.toString());
        return amtBig.multiply(rateBig).divide(Constants.ONE_HUNDRED, RoundingMode.HALF_UP);
    }

    // 担保金额改变 影响质押金额
    private void handleAmount() {
        // A header amount change recomputes amounts from ratios in both ensure entries and both
        // party entries. In cross mode, guaranteed amounts use the paired guarantor row's ratio,
        // for indexes that both entries have. Otherwise each guaranteed row uses its own b_gratio.
        BigDecimal amt = (BigDecimal) this.getModel().getValue("amount");
        int enCount = this.getModel().getEntryRowCount("ensureentity");
        int enAmtCount = this.getModel().getEntryRowCount("ensureamtentity");
        for (int i = 0; i < enCount; i++) {
            Object rate = this.getModel().getValue("e_ensurerate", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_amount", getAmount(amt, rate), i);
        }
        for (int i = 0; i < enAmtCount; i++) {
            Object rate = this.getModel().getValue("a_ensurerate", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_amount", getAmount(amt, rate), i);
        }
        boolean isCrossGuarantee = (Boolean)this.getModel().getValue("iscrossguarantee");
        int guaOrgCount = this.getModel().getEntryRowCount("entry_guaranteeorg");
        int guaranteedCount = this.getModel().getEntryRowCount("entry_guaranteedorg");
        for (int i = 0; i < guaOrgCount; i++) {
            Object rate = this.getModel().getValue("a_gratio", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "a_gamount", getAmount(amt, rate), i);
            if (i < guaranteedCount && isCrossGuarantee) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", getAmount(amt, rate), i);
            }
        }
        // 在非交叉担保时
        if (!isCrossGuarantee) {
            for (int i = 0; i < guaranteedCount; i++) {
                Object rate = this.getModel().getValue("b_gratio", i);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "b_gamount", getAmount(amt, rate), i);
            }
        }
    }

    // 分录金额变化时重算比例
    private void handleRowAmount(String entity, String field, String fieldRate) {
        // Works on the entry's current row and does nothing without a header amount. A row amount
        // above the header amount is capped to it, and its rate is set to 100. Otherwise rate =
        // row amount / header amount × 100, where the quotient keeps the row amount's scale before
        // the multiply: 50.00 of 200.00 gives 0.25, then 25.00.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entity);
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        if(EmptyUtil.isEmpty(amount)){
            return;
        }
        BigDecimal eAmount = (BigDecimal) this.getModel().getValue(field, entryCurrentRowIndex);
        if(eAmount.compareTo(amount) > 0){
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), field, amount, entryCurrentRowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), fieldRate, 100, entryCurrentRowIndex);
        }else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), fieldRate, eAmount.divide(amount, RoundingMode.HALF_UP)
                    .multiply(Constants.ONE_HUNDRED), entryCurrentRowIndex);
        }
    }
    // 动/质金额 给到总押质金额 质押金额
    public void pledgeBaseSelect(PropertyChangedArgs e, String key) {
        // Copies the picked bill's values into the row that changed; key selects the mortgage or
        // the pledge columns, and any other key does nothing.
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = changeSet.getRowIndex();
        if (StringUtils.equals( "mortgage", key )) {
            Object morPle = this.getModel().getValue("m_pleg", rowIndex);
            setPledgeValues((DynamicObject) morPle, "m_pledgevalue", "m_totalpledgevalue", "m_amount", rowIndex);
        }else if(StringUtils.equals("pledge", key)){
            Object morPle = this.getModel().getValue("p_pleg", rowIndex);
            setPledgeValues((DynamicObject) morPle, "p_pledgevalue", "p_totalpledgevalue", "p_amount", rowIndex);
        }
    }
    /**
     * The bill's pledgevalue goes into both the value column and the amount column, and
     * totalpledgevalue into the total column. An empty pick sets all three to zero.
     */
    protected void setPledgeValues(DynamicObject bill, String value, String totalVal, String amountVal, int rowIndex){
        if(EmptyUtil.isEmpty(bill)){
            this.getModel().setValue( value, BigDecimal.ZERO, rowIndex );
            this.getModel().setValue( totalVal, BigDecimal.ZERO, rowIndex );
            this.getModel().setValue( amountVal, BigDecimal.ZERO, rowIndex );
            return;
        }
        this.getModel().setValue( value, bill.getBigDecimal("pledgevalue"), rowIndex );
        this.getModel().setValue( totalVal, bill.getBigDecimal("totalpledgevalue"), rowIndex );
        this.getModel().setValue( amountVal, bill.getBigDecimal("pledgevalue"), rowIndex );
    }

    // 清除文本
    private void handleChangeEType(String entry, String fieldId, String fieldText) {
        // When the type changes on the current row, both the text and the id of the ensured party
        // are cleared.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        this.getModel().setValue(fieldText, "", entryCurrentRowIndex);
        this.getModel().setValue(fieldId, 0, entryCurrentRowIndex);
    }

    // 质押分录修改币种后清空
    private void clearEntrys(String entry, String field, String val, String totalVal) {
        // Each row loses its picked bill and both of its values, but the rows themselves are kept.
        int entryPlRowCount = this.getModel().getEntryRowCount(entry);
        for (int i = 0; i < entryPlRowCount; i++) {
            this.getModel().setValue(field, null, i);
            this.getModel().setValue(val, 0, i);
            this.getModel().setValue(totalVal, 0, i);
        }
    }

    /**
     * Operation key = active tab key with "tab" removed, plus opKey. Example: tabmortgage with
     * newentry gives mortgagenewentry, which afterDoOperation then recognises as an add.
     */
    private void rowBtnClick(String opKey){
        Tab tab = (Tab) getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        this.getView().invokeOperation( currentTab.replace("tab", "") + opKey);
    }

    // 保证分录新增行时按担保人带出担保人类型、担保人
    private void handleByAddRow(String entityName) {
        // Other entry names are ignored. Only the current row of the ensure entry is filled, from
        // the first guarantor row, with ORG mapped to TMCORG as in setDefaultVal.
        if("ensureamtentity".equals(entityName) || "ensureentity".equals(entityName)){
            String field = "ensureentity".equals(entityName) ? "e_type" : "a_type";
            String baseField = "ensureentity".equals(entityName) ? "e_ensure" : "a_ensure";
            DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
            if(EmptyUtil.isNoEmpty(guaOrgEntry)) {
                Object guaType = guaOrgEntry.get(0).get("a_guaranteetype");
                Object guaOrg = guaOrgEntry.get(0).get("a_guaranteeorg");
                Object guaOrgText = guaOrgEntry.get(0).get("a_guaranteeorgtext");
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entityName);
                this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(guaType) ? GuaranteeTypeEnum.TMCORG.getValue() : guaType, entryCurrentRowIndex);
                this.getModel().setValue(baseField, guaOrg, entryCurrentRowIndex);
                this.getModel().setValue(baseField + "text", guaOrgText, entryCurrentRowIndex);
            }
        }
    }

    /**
     * Narrows the mortgage or pledge picker. Guarantor ids come from orgEntryName: a_guaranteeorg
     * on the guarantor entry, b_guaranteedorg on any other entry. Guaranteed ids come from
     * guaranteedEntryName when it is given, and empty cells are dropped from both lists.
     */
    protected void openPledgeBillList(String type, String prefix, String orgEntryName,
                                    String guaranteedEntryName, ListShowParameter formShowParameter, BeforeF7SelectEvent args) {
        DynamicObjectCollection guaOrgEntry = getModel().getEntryEntity(orgEntryName);
        List<Object> guaOrgIds = null;
        if ("entry_guaranteeorg".equals(orgEntryName)) {
            guaOrgIds = guaOrgEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("a_guaranteeorg"))).map(a -> a.get("a_guaranteeorg")).collect(Collectors.toList());
        } else {
            guaOrgIds = guaOrgEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("b_guaranteedorg"))).map(a -> a.get("b_guaranteedorg")).collect(Collectors.toList());
        }
        List<Object> guaranteedIds = null;
        if(EmptyUtil.isNoEmpty(guaranteedEntryName)){
            DynamicObjectCollection guaranteedEntry = getModel().getEntryEntity(guaranteedEntryName);
            guaranteedIds = guaranteedEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("b_guaranteedorg"))).map(b -> b.get("b_guaranteedorg")).collect(Collectors.toList());
        }
        Object currency = getModel().getValue("currency");
        // The picker is cancelled when no guarantor party is filled in or when the currency
        // must-input check fails; the currency is needed by the filter below.
        if (guaOrgIds.isEmpty() || !TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "currency")){
            args.setCancel(true);
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, prefix + type);
        // Base filter: bills of this attribute, in the bill's currency, audited, and not in the
        // cancelled pledge status.
        QFilter filter = new QFilter("attribute", "=", type)
                .and("currencyid", "=", ((DynamicObject) currency).getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("pledgestatus", "!=", PledgeStatusEnum.CACELPLEDGE.getValue());
        String appId = getView().getFormShowParameter().getAppId();
        // Orgs the current user is authorised for on gm_pledgebill in this app; they bound the
        // org-range and specify-share bills below.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                "gm_pledgebill", "47150e89000000ac");
        QFilter realRightPersonFilter = new QFilter("realrightpersonid", "in", guaOrgIds);
        if (guaranteedIds != null) {
            realRightPersonFilter = realRightPersonFilter.or("realrightpersonid", "in", guaranteedIds);
        }
        // ORG range: a listed party is the bill's right holder, and the bill's org is one the user
        // is authorised for.
        QFilter orgFilter = new QFilter("usablerange", "=", UseRangeEnum.ORG.getValue()).and(realRightPersonFilter).and("org", "in", comIdList);
        QFilter shareOrgEntryFilter = new QFilter("realrightpersonid", "in", guaOrgIds).or(new QFilter("shareorgentry.eorg", "in", guaOrgIds));
        if (guaranteedIds != null) {
            shareOrgEntryFilter = shareOrgEntryFilter.or(new QFilter("realrightpersonid", "in", guaranteedIds)).or(new QFilter("shareorgentry.eorg", "in", guaranteedIds));
        }
        // SPECIFY_SHARE range: a party is the right holder or one of the share orgs, and the
        // bill's org or one of its share orgs is authorised.
        QFilter specifyShareFilter = new QFilter("usablerange", "=", UseRangeEnum.SPECIFY_SHARE.getValue()).and(shareOrgEntryFilter)
                .and(new QFilter("org", "in", comIdList).or(new QFilter("shareorgentry.eorg", "in", comIdList)));
        // SHARE range bills pass with no party or org condition.
        QFilter shareFilter = new QFilter("usablerange", "=", UseRangeEnum.SHARE.getValue());
        filter.and(orgFilter.or(specifyShareFilter).or(shareFilter));
        String filterFieldName = "billno";
        QFilter dupicationEntryFilter = null;
        // Bills already picked in the main entry or in the c-prefixed entry of the same kind are
        // excluded by bill number, so one bill cannot be picked twice on this form.
        if ("mortgage".equals(type)) {
            dupicationEntryFilter = filterDuplicationEntry("cmorentity", "cm_pleg", filterFieldName, "not in");
            QFilter dupicationEntryFilter2 = filterDuplicationEntry("morentity", "m_pleg", filterFieldName, "not in");
            if(dupicationEntryFilter == null){
                dupicationEntryFilter = dupicationEntryFilter2;
            }else {
                dupicationEntryFilter.and(dupicationEntryFilter2);
            }
        }
        if ("pledge".equals(type)) {
            dupicationEntryFilter = filterDuplicationEntry("cpletgageentity", "cp_pleg", filterFieldName, "not in");
            QFilter dupicationEntryFilter2 = filterDuplicationEntry("pletgageentity", "p_pleg", filterFieldName, "not in");
            if(dupicationEntryFilter == null){
                dupicationEntryFilter = dupicationEntryFilter2;
            }else {
                dupicationEntryFilter.and(dupicationEntryFilter2);
            }
        }
        if(dupicationEntryFilter != null){
            filter.and(dupicationEntryFilter);
        }
        formShowParameter.getListFilterParameter().getQFilters().add(filter);
        formShowParameter.setCloseCallBack(closeCallBack);
    }

    /**
     * Builds a filter of filterFieldName qcp <bill numbers picked in the entry>. It returns null
     * when the entry is empty or no row has a pick; callers then add no condition.
     */
    protected QFilter filterDuplicationEntry(String entityName, String fieldName, String filterFieldName, String qcp) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entityName);
        if(EmptyUtil.isEmpty(entryRows)){
            return null;
        }
        ArrayList<String> billNos = new ArrayList<>(entryRows.size());

        for (DynamicObject dynamicObject : entryRows) {
            DynamicObject pickedBill = dynamicObject.getDynamicObject(fieldName);
            if (pickedBill != null) {
                String billNo = pickedBill.getString(filterFieldName);
                billNos.add(billNo);
            }
        }
        if(EmptyUtil.isNoEmpty(billNos)){
            return new QFilter(filterFieldName, qcp, billNos);
        }
        return null;
    }

    /**
     * Mortgage and pledge picks are written into rows starting from the current one. Quota picks
     * use only the first selected row and are set only when the quota's available amount covers
     * the party amount; otherwise a tip is shown and the field keeps its value. An empty return
     * leaves everything unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
        switch (actionId) {
            case "mortgage":
                setRowValAfterCloseBack(e, "morentity", "m_pleg", "m_pledgevalue", "m_totalpledgevalue");
                break;
            case "pledge":
                setRowValAfterCloseBack(e, "pletgageentity", "p_pleg", "p_pledgevalue", "p_totalpledgevalue");
                break;
            case "a_guaranteequota":
                if(EmptyUtil.isNoEmpty(selectedRows) && selectedRows.size() > 0){
                    ListSelectedRow listSelectedRow = selectedRows.get(0);
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    DynamicObject quota = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteequota", "availablequota");
                    // a_gamount is read here without a row index, and the same applies to
                    // b_gamount in the next case.
                    BigDecimal amount = (BigDecimal)this.getModel().getValue("a_gamount");
                    if (amount.compareTo(quota.getBigDecimal("availablequota")) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("担保额度金额不足，请重新选择。", "GuaranteeApplyEdit_5", "tmc-gm-formplugin"));
                        break;
                    }
                    this.getModel().setValue("a_guaranteequota", primaryKeyValue);
                }
                break;
            case "b_guaranteequota":
                if(EmptyUtil.isNoEmpty(selectedRows) && selectedRows.size() > 0){
                    ListSelectedRow listSelectedRow = selectedRows.get(0);
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    DynamicObject quota = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteequota", "availablequota");
                    BigDecimal amount = (BigDecimal)this.getModel().getValue("b_gamount");
                    if (amount.compareTo(quota.getBigDecimal("availablequota")) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("担保额度金额不足，请重新选择。", "GuaranteeContractEdit_5", "tmc-gm-formplugin"));
                        break;
                    }
                    this.getModel().setValue("b_guaranteequota", primaryKeyValue);
                }
                break;
        }
    }

    /**
     * Writes the picked bills into consecutive rows from the current row on, and adds rows only
     * when the selection runs past the end. Example: 3 rows, current row 1 and 4 picks give 4 − (3
     * − 1) = 2 new rows, and rows 1 to 4 receive the picks.
     */
    protected void setRowValAfterCloseBack(ClosedCallBackEvent e, String entity, String baseField, String val, String totalVal){
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if(EmptyUtil.isNoEmpty(rows)){
            int morCount = this.getModel().getEntryRowCount(entity);
            int rowIndex = this.getModel().getEntryCurrentRowIndex(entity);
            int newRows = rows.size() - (morCount - rowIndex);
            if(newRows > 0){
                this.getModel().batchCreateNewEntryRow(entity, newRows);
            }
            for (ListSelectedRow row : rows) {
                this.getModel().setValue(baseField, row.getPrimaryKeyValue(), rowIndex);
                rowIndex += 1;
            }
        }
    }

    /**
     * Rejects ORG as a party type when another row of the same entry already has it: the post-back
     * is cancelled and the cell is redrawn with its stored value. In cross mode the paired
     * guaranteed type cell is redrawn too, because handleAGuaranteeType mirrors the type onto it.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e)
    {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIdx = e.getRowIndex();
        Object value = e.getValue();
        switch (key) {
            case "a_guaranteetype":
                if(GuaranteeTypeEnum.ORG.getValue().equals(value) && checkOrg(value, rowIdx, "a_guaranteetype", Boolean.TRUE)){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("担保人信息只能选择一个本组织。", "AbstracGuarnateeEdit_2", "tmc-gm-formplugin"));
                    this.getView().updateView("a_guaranteetype", rowIdx);
                    boolean isCrossGuarantee = (boolean)this.getModel().getValue("iscrossguarantee");
                    if (isCrossGuarantee) {
                        this.getView().updateView("b_reguaranteetype", rowIdx);
                    }
                }
                break;
            case "b_reguaranteetype":
                if(GuaranteeTypeEnum.ORG.getValue().equals(value) && checkOrg(value, rowIdx, "b_reguaranteetype", Boolean.FALSE)){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("被担保人信息只能选择一个本组织。", "AbstracGuarnateeEdit_2", "tmc-gm-formplugin"));
                    this.getView().updateView("b_reguaranteetype", rowIdx);
                }
                break;
        }
    }
}
