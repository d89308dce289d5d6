/*
 * Edit plugin for a guarantee contract that, after each data bind, fills two grids from the
 * contract's audited guarantee-use bills. Credit-limit usages go into a credit-limit grid that
 * resolves each limit's currency and amounts. All other usages go into a debt grid with balances
 * converted to the contract currency, a status letter, and the source's renewal expiry date when
 * it has one. The converted balances are summed into the duty amount, and the form's changed flag
 * is restored so this fill does not count as an edit. One hyperlink handler serves both grids and
 * opens the linked credit limit or source bill read-only after confirming it still exists.
 */
package kd.tmc.gm.formplugin.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeContractUseEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * Fields queried from each audited guarantee-use bill and copied, some converted, into the
     * debt grid.
     */
    private static final String[] gcProps = new String[]{
            "gcomment",
            "gcparty",
            "gsrcbillid",
            "gsrcbillno",
            "gsrcbilltype",
            "gdebtorg",
            "gdebtcurrency",
            "gdebtamount",
            "gdebtbalance",
            "gratio",
            "gexchrate",
            "gdebtstartdate",
            "gdebtenddate"
    };

    /**
     * Both grids send their hyperlink clicks to hyperLinkClick, which tells them apart by field
     * name.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = this.getControl("guaranteedebt_entry");
        grid.addHyperClickListener(this);

        EntryGrid creditlimit = this.getControl("creditlimit_entity");
        creditlimit.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadGuaranteeContractUse();
    }

    /**
     * 查找该担保单据下已使用的单据
     */
    private void loadGuaranteeContractUse() {
        // Without an id the contract has no use bills to query, so both grids stay as bound.
        Long billId = (Long) this.getModel().getValue("id");
        if (EmptyUtil.isEmpty(billId)) {
            return;
        }
        // 1. 查出当前担保单的所有已生效担保使用单据
        QFilter gQF = new QFilter("gcontract.id", "=", billId);
        gQF.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse",
                String.join(",", gcProps), gQF.toArray());
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        // Later steps iterate only the array returned here, not the queried collection.
        DynamicObject[] gcUseBillArr = GuaranteeUseHelper.removeExpireData(gcUseBills.toArray(new DynamicObject[gcUseBills.size()]));
        BigDecimal sumOfBal = BigDecimal.ZERO;
        DynamicObject gContractCcy = (DynamicObject) this.getModel().getValue("currency");
        Long gContractCcyId = (Long) gContractCcy.getPkValue();

        List<Map<String, Object>> entryDataList = new ArrayList<>(gcUseBills.size());
        List<Long> creditLimitIds = new ArrayList<>();
        // Credit-limit usages only contribute their source id to the credit-limit grid and add
        // nothing to the debt sum.
        for (DynamicObject gcBIll : gcUseBillArr) {
            // 额度使用时，反写融资额度分录
            if ("cfm_creditlimit".equals(gcBIll.get("gsrcbilltype"))) {
                creditLimitIds.add(gcBIll.getLong("gsrcbillid"));
                continue;
            }
            // 2. 统计所有担保使用单据的债务余额
            BigDecimal debtBalance = gcBIll.getBigDecimal("gdebtbalance");
            Long debtBillOrg = gcBIll.getLong("gdebtorg");
            Long debtBillCcy = gcBIll.getLong("gdebtcurrency");
            // Conversion needs a debt currency that differs from the contract currency and a
            // non-zero balance. For example, a balance of 1000 at rate 7 is recorded and summed as
            // 7000.
            if (EmptyUtil.isNoEmpty(debtBillCcy) && !gContractCcyId.equals(debtBillCcy) && debtBalance.compareTo(BigDecimal.ZERO) != 0) {
                // 如果担保单据和债务单据币种不一致，按汇率折算债务余额
                BigDecimal gexchrate = gcBIll.getBigDecimal("gexchrate");
                debtBalance = debtBalance.multiply(gexchrate);
            }

            // 3. 填充担保单词条
            Map<String, Object> entry = new HashMap<>(16);
            entry.put("gsrcbilltype", gcBIll.get("gsrcbilltype"));
            entry.put("gsrcbillno", gcBIll.get("gsrcbillno"));
            entry.put("gsrcbillid", gcBIll.get("gsrcbillid"));
            entry.put("gcparty", gcBIll.get("gcparty"));
            entry.put("gdebtorg", debtBillOrg);
            entry.put("gdebtcurrency", debtBillCcy);
            entry.put("gdebtamount", gcBIll.get("gdebtamount"));
            entry.put("gdebtbalance", debtBalance);
            entry.put("gdebtstartdate", gcBIll.get("gdebtstartdate"));
            entry.put("gdebtenddate", gcBIll.get("gdebtenddate"));
            // 源单有续期到期日时，以其作为单据截止日期
            String billTypeEntity = containsEntity(gcBIll.getString("gsrcbilltype"));
            if (billTypeEntity != null) {
                QFilter gSrcBillIdFilter = new QFilter("id", "=", gcBIll.get("gsrcbillid"));
                DynamicObject gSrcDo = TmcDataServiceHelper.loadSingle(billTypeEntity,
                        "renewalexpiredate", gSrcBillIdFilter.toArray());
                if (EmptyUtil.isNoEmpty(gSrcDo) &&   EmptyUtil.isNoEmpty(gSrcDo.get("renewalexpiredate"))) {
                    entry.put("gdebtenddate", gSrcDo.get("renewalexpiredate"));
                }
            }
            entry.put("gcomment", gcBIll.get("gcomment"));
            // A zero guarantee ratio gives "C" whatever the balance. Otherwise a non-zero
            // converted balance gives "A" and a zero one gives "B".
            entry.put("gstatus",
                    (gcBIll.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0) ? "C" :
                            (BigDecimal.ZERO.compareTo(debtBalance) != 0) ? "A" : "B");
            entryDataList.add(entry);
            // The sum uses the converted balance, so dutyamount is in the contract currency.
            sumOfBal = sumOfBal.add(debtBalance);
        }
        // 4. 刷新界面
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Saved before filling and restored at the end, so the computed rows and amount leave the
        // form's changed state as it was.
        boolean dataChanged = model.getDataChanged();
        model.beginInit();    // 填充分录时不触发值更新事件
        TmcViewInputHelper.batchFillEntity("guaranteedebt_entry", model, entryDataList);
        model.endInit();
        this.getView().updateView("guaranteedebt_entry");
        // Written after the debt grid is filled, outside the init block used for the grid rows.
        model.setValue("dutyamount", sumOfBal);

        //融资额度分录
        setCreditLimitEntry(creditLimitIds);

        this.getModel().setDataChanged(dataChanged);
    }

    /*
     *判断是否使用授信使用单据
     */
    private String containsEntity(String gSrcBillType) {
        // A source of type "cfm_loancontractbill" is looked up in its own entity.
        if ("cfm_loancontractbill".equals(gSrcBillType)) {
            return gSrcBillType;
        }
        // 授信使用申请
        else if (gSrcBillType != null && gSrcBillType.indexOf("_loanbill") > 0) {
            return "cfm_loanbill";
        }
        return null;
    }

    /*
     *融资额度分录
      */
    private void setCreditLimitEntry(List<Long> creditLimitIds) {
        // With no credit-limit usages the grid is left untouched, including any rows it already
        // holds.
        if (creditLimitIds.size() == 0) {
            return;
        }
        // Rows held before (stored or from an earlier bind) are replaced; the new rows are created
        // in one batch and filled by index. Currency and amounts are copied only when the
        // credit-limit reference resolves.
        this.getModel().deleteEntryData("creditlimit_entity");
        this.getModel().batchCreateNewEntryRow("creditlimit_entity", creditLimitIds.size());
        for (int index = 0; index < creditLimitIds.size(); index++) {
            // Setting the id lets the model resolve the reference, which is read back on the next
            // line to copy currency and amounts.
            this.getModel().setValue("creditlimitno",creditLimitIds.get(index),index);
            DynamicObject creditNo = (DynamicObject) this.getModel().getValue("creditlimitno",index);
            if(creditNo!=null) {
                this.getModel().setValue("creditlimitcurrency", creditNo.getDynamicObject("currency").getPkValue(),index);
                this.getModel().setValue("creditlimittotalamt", creditNo.getBigDecimal("totalamt"),index);
                this.getModel().setValue("creditlimitavaamt", creditNo.getBigDecimal("avaramt"),index);
            }

        }

    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Clicks on creditlimitno come from the credit-limit grid; every other field is treated as
        // a link in the debt grid.
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();

        if ("creditlimitno".equals(fieldName)) {
            DynamicObject creditLimit = (DynamicObject) this.getModel().getValue("creditlimitno", rowIdx);
            if (creditLimit != null) {
                // A credit limit deleted since the grid was filled shows a tip instead of opening
                // a missing record.
                if (!QueryServiceHelper.exists("cfm_creditlimit",
                        new QFilter("id", "=", creditLimit.getPkValue()).toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "数据已不存在，请检查！", "GuaranteeContractUseEdit_0", "tmc-gm-formplugin", new Object[0]));
                    return;
                }
                BaseShowParameter param = new BaseShowParameter();
                param.setFormId("cfm_creditlimit");
                param.setPkId(creditLimit.getPkValue());
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setBillStatus(BillOperationStatus.VIEW);
                this.getView().showForm(param);
            }

        }else {
            Long srcBillId = (Long) this.getModel().getValue("gsrcbillid", rowIdx);
            String srcBillEntity = (String) this.getModel().getValue("gsrcbilltype", rowIdx);
            // Source form ids known to ProductTypeEnum are mapped to their entity; unknown ids are
            // used as they are for both the existence check and the opened form.
            ProductTypeEnum typeEnum = ProductTypeEnum.getEnumByFormId(srcBillEntity);
            srcBillEntity =  (typeEnum == null) ? srcBillEntity : typeEnum.getEntity();
            if (!QueryServiceHelper.exists(srcBillEntity, new QFilter("id", "=", srcBillId).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "数据已不存在，请检查！", "GuaranteeContractUseEdit_0", "tmc-gm-formplugin", new Object[0]));
                return;
            }

            BillShowParameter fp = new BillShowParameter();
            fp.setFormId(srcBillEntity);
            fp.setPkId(srcBillId);
            fp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fp.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(fp);
        }
    }
}
