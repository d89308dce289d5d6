/*
 * Applies the side effects of letter-of-guarantee bills to credit limits, guarantee-contract
 * usage, surety debt status and header fields. Each credit-limit method reads the limit stored in
 * the database for the bill and compares it with the limit on the in-memory bill. From that
 * comparison it calls confirm, cancel, or cancel then confirm on CreditLimitServiceHelper, and
 * uses pre-occupation while the bill is in save status. When the bill comes from a guarantee
 * application, the application's credit usage is returned or cloned so the usage moves onto the
 * bill. updateCancelRelFields sets the cancel fields and passes the new status to the surety
 * service through updateSuretyStatus. The other methods build guarantee-usage beans, compare entry
 * grids between two bill versions, check reissue permissions and copy the first beneficiary row
 * onto the header.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * Holds only static methods and constant lists, so it keeps no state between calls.
 */
public class LetterOfGuaranteeHelper {

    //校验权限的时候排除以下操作
    public static final List<String> NOTNEED_PERMISSIONOP = Arrays.asList("refresh","modify","new","viewflowchart","trackup","trackdown","printpreview","printsetting");

    //变更涉及的字段
    public static final List<String> CHANGEFIELDS = Arrays.asList("beneficiarytype","beneficiary","textbeneficiary","currency","contractno","contractamount","amount","startdate", "expiredate","guaranteeterm","comprehfeerate","estimatedtotalfee","feepaymentmethod","isrevokableinadv","hasunfrozenfund","unfrozenfundbank");


    /**
     * 更新取消办理相关字段及业务状态
     * op 为 cancel 时：业务状态为已取消，记录取消人、取消时间
     * 否则：业务状态为已登记，清空取消人、取消时间
     * @param lgDOs
     * @param op
     */
    public static void updateCancelRelFields(DynamicObject[] lgDOs,String op) {
        // The user and the timestamp are taken once, so every bill in the batch gets the same
        // modifier and modify time.
        Long opUserId = RequestContext.get().getCurrUserId(); //操作人
        Date opTime = new Date(); // 操作时间
        // Starts as cancelled and the else branch overrides it. Any op other than "cancel",
        // including null or empty, therefore gives registered, with cancel user and cancel time
        // cleared to null.
        String bizStatus = BizStatusEnum.CANCELLED.getValue();
        Long cancelledbyId = null; //取消人
        Date cancelledTime = null; //取消时间
        if(EmptyUtil.isNoEmpty(op) && "cancel".equals(op)) { //取消办理
            cancelledbyId = opUserId;
            cancelledTime = opTime;
        }else{
            bizStatus = BizStatusEnum.REGISTERED.getValue();
        }
        for (DynamicObject lgDO : lgDOs) {
            lgDO.set("bizstatus", bizStatus);
            lgDO.set("cancelledby", cancelledbyId);
            lgDO.set("cancelledtime", cancelledTime);
            lgDO.set("modifier", opUserId);
            lgDO.set("modifytime", opTime);
            // Runs inside the loop, so the surety service is called once per bill with the status
            // just set.
            updateSuretyStatus(lgDO, bizStatus);
        }
    }

    // 授信恢复
    public static void returnCreditlimit(DynamicObject lgDO) {
        // Runs only when the bill has a credit limit. The bill is passed as both of the first two
        // arguments, and its own amount and id are passed as the amount and the id.
        DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
        if(EmptyUtil.isNoEmpty(clDO)) {
            CreditLimitServiceHelper.returnCreditLimit(lgDO, lgDO, false, lgDO.getBigDecimal("amount"), lgDO.getLong("id"), true);
        }
    }

    // 取消授信恢复
    public static void cancelReturnCreditlimit(DynamicObject lgDO) {
        // Uses the same arguments as returnCreditlimit apart from the trailing flag, so the two
        // methods must change together if the amount or id source changes.
        DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
        if(EmptyUtil.isNoEmpty(clDO)) {
            CreditLimitServiceHelper.cancelReturnCreditLimit(lgDO, lgDO, false, lgDO.getBigDecimal("amount"), lgDO.getLong("id"));
        }
    }

    /**
     * 预占用授信
     * @param dataEntities
     */
    public static void preUseCreditLimit(DynamicObject[] dataEntities) {
        for (DynamicObject lgDO : dataEntities) {
            // isPreUse is true only for bills in save status. It is passed to every confirm and
            // cancel below, matching change2PreUseCreditLimt, where true marks pre-occupation.
            boolean isPreUse = BillStatusEnum.SAVE.getValue().equals(lgDO.getString("billstatus"));
            Long applyId = lgDO.getLong("sourcebillid");
            String srcbillType = lgDO.getString("sourcebilltype");

            DynamicObject applyDO = null;
            // The application is loaded only when a source id is set and the source type is
            // gm_letterofguaapply. Otherwise applyDO stays null, the return step is skipped, and
            // tryCreateCreditUse takes its auto-use path.
            if(EmptyUtil.isNoEmpty(applyId) && "gm_letterofguaapply".equals(srcbillType)) {
                QFilter applyQFilter = new QFilter("id", "=", applyId);
                applyDO = TmcDataServiceHelper.loadSingle("gm_letterofguaapply", "id, billno, creditlimit, currency,amount", applyQFilter.toArray());
            }
            // checkBillHasReturn stops the application's credit from being returned twice when the
            // same bill is saved again. Once a return record with this bill id exists for that
            // limit, the step is skipped.
            if(applyDO != null && EmptyUtil.isNoEmpty(applyDO.getDynamicObject("creditlimit")) && !checkBillHasReturn(lgDO.getLong("id"), applyDO.getDynamicObject("creditlimit").getLong("id"))){
                CreditLimitServiceHelper.returnCreditLimit(lgDO, applyDO, true, applyDO.getBigDecimal("amount"), lgDO.getLong("id"), true);
            }
            //校验是否需要生成授信使用记录
            tryCreateCreditUse(lgDO, applyDO);

            // Reads the credit limit as stored in the database, not the in-memory value, so the
            // comparison below sees the edit being saved. For a bill not yet stored the result is
            // empty and origClId stays null.
            DynamicObjectCollection lgFromDbDO = QueryServiceHelper.query("gm_letterofguarantee", "creditlimit", new QFilter[]{new QFilter("id", "=", lgDO.getPkValue())});
            Long origClId = null;
            if(EmptyUtil.isNoEmpty(lgFromDbDO)){
                origClId = lgFromDbDO.get(0).getLong("creditlimit");
            }
            // When both the stored and the current limit are set, usage is cancelled and then
            // confirmed, even if both are the same limit. When neither is set, nothing happens.
            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
            //原来无，现在有，确认； 原来有，现在无，取消使用； 原来有，现在有，放弃原来，添加现在；
            if(EmptyUtil.isEmpty(origClId) && clDO != null) {
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, isPreUse);
            } else if(EmptyUtil.isNoEmpty(origClId) && clDO == null) {
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, isPreUse);
            } else if(EmptyUtil.isNoEmpty(origClId) && clDO != null) {
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, isPreUse);
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, isPreUse);
            }
        }
    }

    /**
     * 检查授信使用记录中是否已有该单据的恢复记录
     * @param id
     * @param creditLimitId
     * @return
     */
    private static boolean checkBillHasReturn(Long id, Long creditLimitId) {
        // Matches cfm_credituse records of the given limit whose return entries hold this id. A
        // true result means at least one such record exists.
        QFilter returnIdFilter = new QFilter("returnentry.e_returnid","=", id);
        QFilter creditLimitFilter = new QFilter("creditlimit","=", creditLimitId);
        return TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{creditLimitFilter,returnIdFilter});
    }

    /**
     * 使用授信
     * @param dataEntities
     */
    public static void useCreditLimit(DynamicObject[] dataEntities) {
        for (DynamicObject lgDO : dataEntities) {
            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
            // Unlike preUseCreditLimit, any non-empty source id loads gm_letterofguaapply,
            // whatever the source bill type is.
            Long applyId = lgDO.getLong("sourcebillid");
            DynamicObject applyDO = null;
            if(EmptyUtil.isNoEmpty(applyId)) {
                QFilter applyQFilter = new QFilter("id", "=", applyId);
                applyDO = TmcDataServiceHelper.loadSingle("gm_letterofguaapply", "id, billno, creditlimit, currency,amount", applyQFilter.toArray());
            }
            // Same database read as in preUseCreditLimit, giving the limit as it was before this
            // operation's edit.
            DynamicObjectCollection lgFromDbDO = QueryServiceHelper.query("gm_letterofguarantee", "creditlimit", new QFilter[]{new QFilter("id", "=", lgDO.getPkValue())});
            Long origClId = null;
            if(EmptyUtil.isNoEmpty(lgFromDbDO)){
                origClId = lgFromDbDO.get(0).getLong("creditlimit");
            }
            //原来无，现在无，检查是否需要生成返回单；原来无，现在有，确认；原来有，现在无，取消使用； 原来有，现在有，放弃原来，添加现在；
            if(EmptyUtil.isEmpty(origClId) && clDO == null) {
                // With no limit before or now, the application's credit is returned here, guarded
                // by checkBillHasReturn. This call leaves out the trailing flag passed in
                // preUseCreditLimit.
                if(applyDO != null && EmptyUtil.isNoEmpty(applyDO.getDynamicObject("creditlimit")) && !checkBillHasReturn(lgDO.getLong("id"),applyDO.getDynamicObject("creditlimit").getLong("id"))) {
                    CreditLimitServiceHelper.returnCreditLimit(lgDO, applyDO, true, applyDO.getBigDecimal("amount"), lgDO.getLong("id"));
                }
            } else if(EmptyUtil.isEmpty(origClId) && clDO != null) {
                // Only this branch passes applyDO to confirmCreditLimit. The false flag confirms
                // real use rather than pre-use.
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, applyDO, false);
            } else if(EmptyUtil.isNoEmpty(origClId) && clDO == null) {
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, true);
            } else if(EmptyUtil.isNoEmpty(origClId) && clDO != null) {
                // Cancel is called with true and confirm with false, the opposite order of flags
                // from change2PreUseCreditLimt.
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, true);
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, false);
            }
        }
    }

    /**
     * 取消授信使用后改为预占用
     * @param dataEntities
     */
    public static void change2PreUseCreditLimt(DynamicObject[] dataEntities) {
        for (DynamicObject lgDO : dataEntities) {
            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
            // Bills without a credit limit are skipped. For the rest, usage is cancelled with
            // false and confirmed again with true, which reverses useCreditLimit's final step.
            if(clDO != null) {
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, false);
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, true);
            }
        }
    }

    /**
     * 创建授信使用记录
     * @param lgDO
     * @param applyDO
     */
    private static void tryCreateCreditUse(DynamicObject lgDO, DynamicObject applyDO) {
        DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
        if(clDO == null){
            return;
        }
        // Looks for any usage record already sourced from this bill. If one is found the method
        // does nothing, so saving the bill again creates no second record.
        QFilter filter = new QFilter("sourcebillid", "=", lgDO.getLong("id"));
        DynamicObjectCollection creditUseBill = QueryServiceHelper.query("cfm_credituse", "id", filter.toArray());
        //存在使用记录，则不再生成
        if(EmptyUtil.isNoEmpty(creditUseBill)) {
            return;
        }
        // With no application, a new usage is auto-occupied from the bill itself: ratio 100,
        // business amount and max amount both equal to the bill amount, and pre-occupy set.
        if(applyDO==null) {
            CreditLimitUseBean useBean = new CreditLimitUseBean();
            useBean.setPkId(lgDO.getLong("id"));
            useBean.setEntityName("gm_letterofguarantee");
            // applyorg, finorginfo, currency and guaranteevariety must all be set on the bill,
            // because each is dereferenced without a null check.
            useBean.setOrgId(lgDO.getDynamicObject("applyorg").getLong("id"));
            useBean.setFinOrgId(lgDO.getDynamicObject("finorginfo").getLong("id"));
            useBean.setCurrencyId(lgDO.getDynamicObject("currency").getLong("id"));
            DynamicObject finProduct = lgDO.getDynamicObject("guaranteevariety");
            // The guarantee variety is reloaded as a cfm_financingvarieties record so its credit
            // type can be read.
            DynamicObject finVar = TmcDataServiceHelper.loadSingle(finProduct.getPkValue(), "cfm_financingvarieties");

            DynamicObject creditType = finVar.getDynamicObject("credittype");
            if(creditType==null){//取综合授信类别
                // When the variety has no credit type, the credit type flagged as comprehensive is
                // used instead.
                creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[]{new QFilter("iscomprehensive","=","1")});
            }

            useBean.setCreditTypeId((Long) creditType.getPkValue());
            useBean.setCreditVariety(finProduct.getString("name"));
            useBean.setBizAmt(lgDO.getBigDecimal("amount"));
            useBean.setCreditRatio(Constants.ONE_HUNDRED);
            useBean.setMaxAmt(lgDO.getBigDecimal("amount"));
            useBean.setStartDate(lgDO.getDate("startdate"));
            useBean.setEndDate(lgDO.getDate("expiredate"));
            useBean.setCreditLimitNo(clDO.getString("number"));
            useBean.setSourceBillId(0L);
            useBean.setSourceType("");
            useBean.setPreOccupy(Boolean.TRUE);
            //自动占用额度
            CreditLimitServiceHelper.autoUseCreditLimit(useBean);
            return;
        }

        // From here on, the application's own usage record is copied. Each early return leaves the
        // bill with no usage record.
        DynamicObject applyClDO = applyDO.getDynamicObject("creditlimit");
        if(applyClDO == null){
            return;
        }
        Long applyId = applyDO.getLong("id");
        Long clId = applyClDO.getLong("id");
        QFilter clQFilter = new QFilter("sourcebillid", "=", applyId);
        clQFilter.and("creditlimit.id","=",clId);
        // Only usage sourced from the application for the application's own limit is considered.
        // If several rows match, the first one is used.
        DynamicObjectCollection applyUseBills = QueryServiceHelper.query("cfm_credituse", "id", clQFilter.toArray());
        if(EmptyUtil.isEmpty(applyUseBills)){
            return;
        }

        DynamicObject applyUseBill = TmcDataServiceHelper.loadSingle(applyUseBills.get(0).getLong("id"), "cfm_credituse");
        DynamicObject cl = applyUseBill.getDynamicObject("creditlimit");
        if(clDO.getLong("id") != cl.getLong("id")){
            return;
        }

        // 复制申请单的授信使用记录，作为本单据的使用记录
        DynamicObject newUseBill = TmcDataServiceHelper.clone(applyUseBill);
        // realamt takes the application's preamount, while returnamt and amount start at zero.
        newUseBill.set("realamt",newUseBill.get("preamount"));
        newUseBill.set("returnamt", BigDecimal.ZERO);
        newUseBill.set("amount", BigDecimal.ZERO);
        newUseBill.set("sourcetype","gm_letterofguarantee");
        newUseBill.set("sourcebillno",lgDO.get("billno"));
        newUseBill.set("sourcename",lgDO.getDataEntityType().getDisplayName().getLocaleValue());
        newUseBill.set("sourcebillid",lgDO.getLong("id"));
        // Both source bill id and source entry id take the bill id, which is the value the
        // duplicate check at the top searches by.
        newUseBill.set("sourcebillentryid",lgDO.getLong("id"));
        newUseBill.set("billstatus","A");
        // Clearing returnentry keeps the application's return rows from being carried into the
        // copy.
        newUseBill.set("returnentry",null);
        newUseBill.set("createtime",new Date());
        newUseBill.set("modifytime", new Date());

        SaveServiceHelper.save(new DynamicObject[]{newUseBill});
    }

    /**
     * 保存担保合同占用记录
     * @param dataEntities
     */
    public static void saveGuaranteeUse(DynamicObject[] dataEntities) {
        // Bills with no guarantee-contract rows are collected for deletion. Every other bill
        // produces one bean per contract row.
        List<GuaranteeUseBean> gUseList = new ArrayList<>(dataEntities.length);
        List<Long> deleteBizIds = new ArrayList<>(dataEntities.length);
        for(DynamicObject srcBill : dataEntities){
            Long srcBillId = srcBill.getLong("id");
            DynamicObjectCollection gContractDC = srcBill.getDynamicObjectCollection("entry_gcontract");
            if(EmptyUtil.isEmpty(gContractDC)){
                deleteBizIds.add(srcBillId);
            }else{
                String srcBillType = srcBill.getDataEntityType().getName();
                String billNo = srcBill.getString("billno");
                DynamicObject cParty = srcBill.getDynamicObject("finorginfo");
                DynamicObject bizOrg = srcBill.getDynamicObject("applyorg");
                DynamicObject bizCurrency = srcBill.getDynamicObject("currency");
                // A missing org or currency becomes 0 and a missing counterparty becomes an empty
                // name, so beans are still built for incomplete bills.
                Long debtOrgId = bizOrg == null?0L : bizOrg.getLong("id");
                Long debtCcyId = bizCurrency == null?0L : bizCurrency.getLong("id");
                String cPartName = cParty == null?"" : cParty.getString("name");
                Date startDate = srcBill.getDate("startdate");
                Date endDate = srcBill.getDate("expiredate");
                BigDecimal bizAmount = srcBill.getBigDecimal("amount");
                for(DynamicObject gc : gContractDC){
                    GuaranteeUseBean gUse = new GuaranteeUseBean();
                    gUse.setSrcBillId(srcBillId);
                    gUse.setSrcBillType(srcBillType);
                    gUse.setSrcBillNo(billNo);
                    // gcontract must be set on every row, because it is read without a null check.
                    gUse.setgContractId(gc.getDynamicObject("gcontract").getLong("id"));
                    gUse.setComment(gc.getString("gcomment"));
                    gUse.setBizAmount(bizAmount);
                    gUse.setgAmount(gc.getBigDecimal("gamount"));
                    gUse.setgRatio(gc.getBigDecimal("gratio"));
                    gUse.setExchrate(gc.getBigDecimal("gexchrate"));
                    gUse.setDebtOrgId(debtOrgId);
                    gUse.setDebtCurrencyId(debtCcyId);
                    gUse.setCparty(cPartName);
                    gUse.setDebtStartDate(startDate);
                    gUse.setDebtEndDate(endDate);
                    gUseList.add(gUse);
                }
            }
        }
        // Deletion runs first, once for the whole batch, and the save follows. Example: three
        // bills, one with no rows and two with two rows each, gives one id deleted and four beans
        // saved.
        GuaranteeUseHelper.deleteGuaranteeUse(deleteBizIds);
        GuaranteeUseHelper.saveGuaranteeUse(gUseList);
    }

    /**
     * 授信变更
     * @param bill
     * @param apply
     * @param isAudit
     */
    public static void changeCreditLimit(DynamicObject bill, DynamicObject apply,
            boolean isAudit) {
        // Nothing is cancelled or re-occupied when the bill has no credit limit.
        if (EmptyUtil.isEmpty(bill.getDynamicObject("creditlimit"))) { // 忽略额度为空的数据
            return;
        }
        // 先取消授信使用
        CreditLimitServiceHelper.cancelCreditLimit(bill, null, false);
        // 额度重新使用
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        // applyorg, finorginfo and currency must be set, because they are dereferenced directly.
        useBean.setOrgId(bill.getDynamicObject("applyorg").getLong("id"));
        useBean.setFinOrgId(bill.getDynamicObject("finorginfo").getLong("id"));
        useBean.setCurrencyId(bill.getDynamicObject("currency").getLong("id"));
        DynamicObject finproduct = bill.getDynamicObject("guaranteevariety");
        // A missing variety or credit type gives type id 0 and an empty variety name. There is no
        // comprehensive-type fallback here as there is in tryCreateCreditUse.
        DynamicObject creditType = finproduct != null ? finproduct.getDynamicObject("credittype") : null;
        useBean.setCreditTypeId(creditType != null ? creditType.getLong("id") : 0L);
        useBean.setCreditVariety(finproduct != null ? finproduct.getString("name") : "");
        useBean.setStartDate(bill.getDate("startdate"));
        useBean.setEndDate(bill.getDate("expiredate"));
        if (isAudit) {
            // 信用比例，取单据的原来的比例
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(bill.getLong("id"), bill.getDataEntityType().getName());
            useBean.setCreditRatio(creditUseBill != null ? creditUseBill.getBigDecimal("creditratio") : Constants.ONE_HUNDRED);
            apply.set("creditgratio", useBean.getCreditRatio());
        } else {
            // 信用比例
            BigDecimal creditRatio = apply.getBigDecimal("creditgratio");
            useBean.setCreditRatio(EmptyUtil.isEmpty(creditRatio) ? Constants.ONE_HUNDRED : creditRatio);
        }
        useBean.setBizAmt(bill.getBigDecimal("amount"));
        useBean.setMaxAmt(bill.getBigDecimal("amount"));
        useBean.setCreditLimitNo(bill.getDynamicObject("creditlimit").getString("number"));
        // Occupies as real use rather than pre-occupation, with the part flag set. The confirm
        // that follows makes the new usage final.
        useBean.setPreOccupy(false);
        useBean.setPart(true);
        //自动占用额度
        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
        //确认额度
        CreditLimitServiceHelper.confirmCreditLimit(bill, null, false);
    }

    /**
     * 校验补发保函的权限：
     * 补发的保函，若当前用户有申请组织的权限而没有组织的权限，则校验不通过
     * @param selectedIdList
     * @param appId
     */
    public static boolean checkPermisionForIsreissue(List<Long> selectedIdList, String appId) {
        // One query loads all selected bills, and the list of authorized orgs is fetched once for
        // the current user.
        QFilter qFilter = new QFilter("id", "in", selectedIdList);
        DynamicObjectCollection letterofguarantees = QueryServiceHelper.query("gm_letterofguarantee", "isreissue,org,applyorg", new QFilter[]{qFilter});
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_letterofguarantee", "47150e89000000ac");
        for (DynamicObject letterofguarantee : letterofguarantees) {
            long org = letterofguarantee.getLong("org");
            long applyOrg = letterofguarantee.getLong("applyorg");
            boolean isreissue = letterofguarantee.getBoolean("isreissue");
            // Example: a reissued bill with applyorg 10 and org 20, for a user authorized only for
            // org 10, returns false. A non-reissued bill or one with an empty applyorg never fails
            // the check, and the first failing bill ends the loop.
            if (isreissue && EmptyUtil.isNoEmpty(applyOrg) && comIdList.contains(applyOrg) && !comIdList.contains(org)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows are matched by the value under entryKey in each row's map. A row counts as changed when
     * its key is missing from nextBill, or when its fields differ in anything other than id and
     * seq. Rows that exist only in nextBill are not examined.
     */
    public static boolean isChangePropForEntryGrid(DynamicObject lastBill, DynamicObject nextBill,
                                                   String entryName, String entryKey) {
        DynamicObjectCollection lastEntitys = lastBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection nextEntitys = nextBill.getDynamicObjectCollection(entryName);
        Map<Object, Map<String, Object>> nextRecord = new HashMap<>(nextEntitys.size());
        boolean change = false;
        // nextRecord is filled only when lastBill has rows. If it stays empty, the loop below
        // skips every row and the result is false.
        if(lastEntitys.size() > 0) {
            for (DynamicObject nextEntity : nextEntitys) {
                Map<String, Object> nextObjMap = DynamicObjectCompareHelper.dynamicObj2Map(nextEntity, true);
                nextRecord.put(nextObjMap.get(entryKey),nextObjMap);
            }
        }
        for (DynamicObject entry : lastEntitys) {
            Map<String, Object> lastObjMap = DynamicObjectCompareHelper.dynamicObj2Map(entry, true);
            if(nextRecord.isEmpty()){
                continue;
            }
            Map<String, Object> nextObjMap = nextRecord.get(lastObjMap.get(entryKey));
            if (CollectionUtils.isEmpty(nextObjMap)) {
                change = true;
            } else {
                Map<String, List<Object>> entriesDiffering = DynamicObjectCompareHelper
                        .entriesDiffering(lastObjMap, nextObjMap);
                if (CollectionUtils.isEmpty(entriesDiffering)) {
                    continue;
                }
                // id and seq are removed from the differences, so rows with equal content but a
                // different id or position do not count as changed.
                entriesDiffering.remove("id");
                entriesDiffering.remove("seq");
                if(CollectionUtils.isEmpty(entriesDiffering)){
                    continue;
                }
                // The loop does not stop at the first change, so every remaining row is still
                // converted and compared.
                change = true;
            }
        }
        return change;
    }

    /**
     * entryKey is read by index alongside entryNames, so it needs at least as many items. Returns
     * true at the first grid that changed, and false when entryNames is null or empty.
     */
    public static boolean isChangePropForEntryGrid(DynamicObject lastBill, DynamicObject nextBill,
                                                   List<String> entryNames, List<String> entryKey) {
        if(entryNames!=null && entryNames.size()>0) {
            int i=0;
            for (String entryName: entryNames){
               if(isChangePropForEntryGrid(lastBill, nextBill, entryName, entryKey.get(i++))){
                   return true;
               }
            }
        }

        return false;
    }

    /**
     * 更新担保债务的业务状态
     * @param lgbill
     * @param bizStatus
     */
    public static void updateSuretyStatus(DynamicObject lgbill, String bizStatus) {
        // The status is sent to a dispatched business service, keyed by the bill id and the bill's
        // entity name.
        SuretyDebtEntryStatusInfo param = new SuretyDebtEntryStatusInfo();
        param.setId(lgbill.getLong("id"));
        param.setEntityName(lgbill.getDataEntityType().getName());
        param.setBizStatus(bizStatus);
        DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "updateDebtStatus", new Object[]{param});
    }


    /**
     * Copies the first row of entryentity into the header's beneficiary type, beneficiary and text
     * beneficiary fields.
     */
    public static void updateBeneficiaryType(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection beneficiaryCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isNoEmpty(beneficiaryCollection)) {
                dataEntity.set("beneficiarytype", beneficiaryCollection.get(0).getString("e_beneficiarytype"));
                dataEntity.set("beneficiary", beneficiaryCollection.get(0).getString("e_beneficiary"));
                dataEntity.set("textbeneficiary", beneficiaryCollection.get(0).getString("e_textbeneficiary"));

                // 多个受益人时，在首个受益人名称后追加结尾标记
                if (beneficiaryCollection.size() > 1) {
                    // Example: with two rows whose first text beneficiary is X, the header text
                    // becomes X followed by the end flag.
                    dataEntity.set("textbeneficiary", beneficiaryCollection.get(0).getString("e_textbeneficiary") + getEndFlag());
                }
            } else {
                // With no rows, the beneficiary is reset to 0 and the type and text fields to
                // null.
                dataEntity.set("beneficiarytype", null);
                dataEntity.set("beneficiary", 0L);
                dataEntity.set("textbeneficiary", null);
            }

        }
    }

    public static String getEndFlag() {
        // The marker is a localized resource whose default text is "...".
        return ResManager.loadKDString("...", "LetterOfGuaranteeHelper_0", "tmc-gm-common", new Object[0]);
    }
}
