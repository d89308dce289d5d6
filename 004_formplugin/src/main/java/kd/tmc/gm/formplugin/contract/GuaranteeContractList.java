/*
 * List plugin for guarantee contracts. It widens the organization filter so a contract also shows
 * when a listed organization is its internal guarantor or guaranteed party. It refreshes the list
 * after a successful close or unclose, and opens a guarantee application in change mode after a
 * successful change. A close is checked against the unsettled debt on audited guarantee-use bills;
 * the user can confirm it, which runs the close again with a one-time page-cache flag. Clicking a
 * bill number opens the contract read-only with rights granted when the user reaches it only
 * through its guarantor or guaranteed organizations; those permission organizations are cached in
 * the page cache.
 */
package kd.tmc.gm.formplugin.contract;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

public class GuaranteeContractList extends AbstractTmcBillBaseList {
    /**
     * Fields read from each audited guarantee-use bill by checkCanClose: source bill type, debt
     * currency, debt balance, exchange rate and the debt dates.
     */
    private static final String[] gcProps = new String[]{
            "gsrcbilltype",
            "gdebtcurrency",
            "gdebtbalance",
            "gexchrate",
            "gdebtstartdate",
            "gdebtenddate"
    };

    /**
     * When the list has no main-org filter, nothing is widened. Otherwise, with a main filter on
     * orgs A and B, the result matches org in (A, B), or a guarantor entry of internal-org type
     * whose org is in (A, B), or a guaranteed entry of internal-org type whose org is in (A, B).
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter == null) {
            return;
        }
        // Reuses the main filter's value so both entry conditions test the same organization set
        // as the main filter.
        QFilter guaranteeOrgFilter = new QFilter("entry_guaranteeorg.a_guaranteetype", "=", GuaranteeTypeEnum.TMCORG.getValue())
                .and(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", mainOrgQFilter.getValue()));
        QFilter reGuaranteeOrgFilter = new QFilter("entry_guaranteedorg.b_reguaranteetype", "=", GuaranteeTypeEnum.TMCORG.getValue())
                .and(new QFilter("entry_guaranteedorg.b_guaranteedorg", "in", mainOrgQFilter.getValue()));
        QFilter orgFilter = mainOrgQFilter.or(guaranteeOrgFilter).or(reGuaranteeOrgFilter);
        e.setMainOrgQFilter(orgFilter);
    }

    /**
     * Runs only when the operation returned a result that succeeded; failed or unreported
     * operations change nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opr = args.getOperationResult();
        if (opr != null && opr.isSuccess()) {
            switch (operateKey) {
                case "billclose": // 关闭
                case "billunclose":
                    BillList billList = (BillList) this.getControl("billlistap");
                    billList.refreshData();
                    break;
                case "change": // 变更
                    openApplyForm();
                    break;
            }
        }
    }

    /**
     * Change and close both need a selected row, else they are cancelled. For close, the first
     * attempt on a contract with outstanding debt is cancelled and a Yes/No confirm is shown. Yes
     * sets passClose and invokes close again, so this check lets it through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("change".equals(operateKey)) {
            Long selected = this.getSelectedId();
            if (selected == null) {
                args.setCancel(true);
            }
        } else if ("billclose".equals(operateKey)) { // 关闭功能校验
            Long selected = this.getSelectedId();
            if (selected == null) {
                args.setCancel(true);
                return;
            }
            // checkCanClose is evaluated before the flag test, so the debt query also runs on the
            // confirmed second pass.
            if (!checkCanClose(selected) && !this.getPageCache().getAll().containsKey("passClose")) {
                String msg = ResManager.loadKDString("关联的融资业务未结清，确认是否手工关闭担保单？", "GuaranteeContractList_1", "tmc-gm-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("closeConfig", this));
                args.setCancel(true);
            }
            // Removed on both outcomes so the flag covers exactly one close; the next close is
            // checked again.
            this.getPageCache().remove("passClose");
        }
    }

    /**
     * For bill-number clicks, selection is first narrowed to the clicked row. The contract's org
     * and its guarantor and guaranteed entry orgs are then compared with the user's permission
     * orgs. If the user lacks the contract org but has one of the entry orgs on any returned row,
     * the default open is cancelled and showBill opens it instead. A null permission list leaves
     * the default handling.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentRow = billList.getCurrentSelectedRowInfo();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Clearing before adding leaves the clicked row as the only selected row.
            selectedRows.clear();
            selectedRows.add(currentRow);
            QFilter qFilter = new QFilter("id", "=", billList.getFocusRowPkId());
            DynamicObjectCollection guaConBillCol = QueryServiceHelper.query("gm_guaranteecontract",
                    "org,entry_guaranteeorg.a_guaranteeorg,entry_guaranteedorg.b_guaranteedorg",
                    qFilter.toArray());
            List<Long> permissionOrgIds = this.getPermissionOrgIds();
            for (DynamicObject guaConBill : guaConBillCol) {
                if (permissionOrgIds != null && !permissionOrgIds.contains(guaConBill.getLong("org"))
                        && (permissionOrgIds.contains(guaConBill.getLong("entry_guaranteeorg.a_guaranteeorg")) ||
                        permissionOrgIds.contains(guaConBill.getLong("entry_guaranteedorg.b_guaranteedorg")))) {
                    args.setCancel(true);
                    showBill(billList.getFocusRowPkId());
                    break;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes on the close confirmation re-runs close; No leaves the earlier cancellation
        // in place.
        if (StringUtils.equals("closeConfig", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("passClose", "true");
            this.getView().invokeOperation("billclose");
        }
    }

    /**
     * 校验是否可关闭担保单据
     */
    private boolean checkCanClose(Long billId) {
        // 1. 查出当前担保单的所有担保使用单据_已审核的
        QFilter gQF = new QFilter("gcontract.id", "=", billId);
        // Only audited guarantee-use bills of this contract count toward outstanding debt.
        gQF.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse",
                String.join(",", gcProps), gQF.toArray());
        // A contract with no audited use bills is always closable.
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return true;
        }
        // 只校验已生效的担保使用单据
        DynamicObject[] gcUseBillArr = GuaranteeUseHelper.removeExpireData(gcUseBills.toArray(new DynamicObject[gcUseBills.size()]));
        // 担保单据的币种
        DynamicObject gContract = getContractBill(billId);
        // Contract currency, compared with each debt currency to decide whether the balance needs
        // conversion.
        Long gContractCcyId = (Long) gContract.getDynamicObject("currency").getPkValue();

        // Credit-limit usages are skipped. Any other bill whose balance is still non-zero after
        // conversion blocks the close. For example, a balance of 100 in another currency at rate
        // 0.5 gives 50, so the method returns false. A zero balance is never converted and passes.
        for (DynamicObject gcBIll : gcUseBillArr) {
            // 额度占用单据不校验
            if ("cfm_creditlimit".equals(gcBIll.get("gsrcbilltype"))) {
                continue;
            }
            // 2. 校验所有担保使用单据的债务余额
            BigDecimal debtBalance = gcBIll.getBigDecimal("gdebtbalance");
            Long debtBillCcy = gcBIll.getLong("gdebtcurrency");
            if (!gContractCcyId.equals(debtBillCcy) && debtBalance.compareTo(BigDecimal.ZERO) != 0) {
                // 如果担保单据和债务单据币种不一致，按汇率折算债务余额
                BigDecimal gExchRate = gcBIll.getBigDecimal("gexchrate");
                debtBalance = debtBalance.multiply(gExchRate);
            }
            if (BigDecimal.ZERO.compareTo(debtBalance) != 0) {
                return false;
            }
        }
        return true;
    }

    private DynamicObject getContractBill(Long billId) {
        // Loads only the currency field, which is all checkCanClose reads.
        return TmcDataServiceHelper.loadSingle(billId, "gm_guaranteecontract", "currency");
    }

    /**
     * Called only after a successful change, which beforeDoOperation allowed only with a selected
     * id. The application opens editable in a new main tab and receives that contract id plus a
     * change marker.
     */
    private void openApplyForm() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("gm_guaranteeapply");
        showParameter.setCustomParam("guaContractId", getSelectedId());
        showParameter.setCustomParam("change", Boolean.TRUE);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * The first call asks the permission helper and stores the ids in the page cache under "org"
     * joined by dashes. For example, [101, 202] is stored as "101-202", and later calls parse that
     * string back into the list. A null result is not cached, so the next call asks the helper
     * again.
     */
    private List<Long> getPermissionOrgIds() {
        Map<String, String> pageCache = this.getPageCache().getAll();
        String orgIds = pageCache.get("org");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            return Arrays.stream(orgIds.split("-")).map(Long::parseLong).collect(Collectors.toList());
        }
        RequestContext req = RequestContext.get();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getCacheUserPermission(req.getCurrUserId(), appId, "gm_guaranteecontract", "47150e89000000ac");
        if (authOrgIds == null) {
            return null;
        }
        this.getPageCache().put("org", authOrgIds.stream().map(String::valueOf).collect(Collectors.joining("-")));
        return authOrgIds;
    }

    /**
     * Opens the contract read-only in a new main tab; used from the bill-number link when access
     * comes through the entry organizations.
     */
    private void showBill(Object id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(id);
        parameter.setFormId("gm_guaranteecontract");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The rights were checked through the guarantor and guaranteed orgs, so opening checks none.
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }


}
