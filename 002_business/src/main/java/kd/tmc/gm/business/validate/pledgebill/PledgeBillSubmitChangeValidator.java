/*
 * Validates a change submission of an audited pledge bill by comparing the submitted data with the
 * copy stored in the database. It refuses usable-range or share-org changes that would cut off
 * organisations already using the pledge in audited guarantee contracts. getSelector adds the
 * range, real-right-person and share-org fields. validate loads the stored bill, works out from
 * the old and new usablerange which change took place, and hands off to query helpers that search
 * gm_guaranteecontract. checkContract and checkContractExt look at pledge entries and guarantee
 * orgs, checkBackContract and checkBackContractExt at counter-guarantee entries and guaranteed
 * orgs, and isDelete detects removed share orgs.
 */
package kd.tmc.gm.business.validate.pledgebill;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.UseRangeEnum;

/**
 * 提交变更 校验
 */
public class PledgeBillSubmitChangeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        // 使用范围
        selectProperties.add("usablerange");
        // 实际权证人
        selectProperties.add("realrightpersonid");
        // 共享组织
        selectProperties.add("shareorgentry");
        selectProperties.add("shareorgentry.eorg");
        return selectProperties;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            // 单据状态为已审核
            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态不为已审核，请重新确认。", "PledgeBillSubmitChangeValidator_0", "tmc-gm-business", new Object[0]));
            }
            // 提交变更,查询数据库中的抵质押物信息
            DynamicObject pledgeBillFromDb = TmcDataServiceHelper.loadSingle(info.getPkValue(), "gm_pledgebill");
            if (EmptyUtil.isEmpty(pledgeBillFromDb)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据不存在，请重新确认。", "PledgeBillSubmitChangeValidator_1", "tmc-gm-business", new Object[0]));
                // Without a stored copy there is nothing to compare against, so the remaining
                // checks are skipped for this bill.
                continue;
            }
            // 使用范围为指定共享/共享，变更为组织专用，并且抵质押物被担保合同引用，不允许提交变更
            String usableRangeOrigin = pledgeBillFromDb.getString("usablerange");
            String usableRange = info.getString("usablerange");
            // This branch handles narrowing from either share mode to org-only use. For example,
            // stored SHARE and submitted ORG runs both contract checks against the real right
            // person.
            if ((UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRangeOrigin) || UseRangeEnum.SHARE.getValue().equals(usableRangeOrigin)) && UseRangeEnum.ORG.getValue().equals(usableRange)) {
                // 检查是否存在担保合同被引用
                if (this.checkContract(info, info.getLong("realrightpersonid"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前抵质押物已在担保合同中被其他组织使用，不允许修改", "PledgeBillSubmitChangeValidator_2", "tmc-gm-business", new Object[0]));
                }
                // 检查是否存在反担保合同被引用
                if (this.checkBackContract(info, info.getLong("realrightpersonid"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改", "PledgeBillSubmitChangeValidator_3", "tmc-gm-business", new Object[0]));
                }
            }

            // 使用范围为共享，变更为指定共享，并且，共享单位中的组织正在担保合同中被未选中的组织使用，不允许提交变更
            DynamicObjectCollection shareOrg = info.getDynamicObjectCollection("shareorgentry");
            // This branch handles narrowing from SHARE to SPECIFY_SHARE: the contract orgs are
            // compared with the submitted share-org entries rather than with the real right
            // person.
            if (UseRangeEnum.SHARE.getValue().equals(usableRangeOrigin) && UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRange)) {
                // 检查是否存在担保合同被引用
                if (this.checkContractExt(info, shareOrg)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前抵质押物已在担保合同中被其他组织使用，不允许修改", "PledgeBillSubmitChangeValidator_2", "tmc-gm-business", new Object[0]));
                }
                // 检查是否存在反担保合同被引用
                if (this.checkBackContractExt(info, shareOrg)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改", "PledgeBillSubmitChangeValidator_3", "tmc-gm-business", new Object[0]));
                }
            }

            // 提交前的单据与提交后的单据使用范围都是指定共享 ，并且被删除的共享单位中的组织正在担保合同中被使用，不允许提交变更
            DynamicObjectCollection shareOrgFromDb = pledgeBillFromDb.getDynamicObjectCollection("shareorgentry");
            // When the range stays SPECIFY_SHARE, contracts are checked only if at least one
            // stored share org was removed; adding orgs alone passes.
            if (UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRangeOrigin) && UseRangeEnum.SPECIFY_SHARE.getValue().equals(usableRange)) {
                if (this.isDelete(shareOrgFromDb, shareOrg)) {
                    // 检查是否存在担保合同被引用
                    if (this.checkContractExt(info, shareOrg)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前抵质押物已在担保合同中被其他组织使用，不允许修改", "PledgeBillSubmitChangeValidator_2", "tmc-gm-business", new Object[0]));
                    }
                    // 检查是否存在反担保合同被引用
                    if (this.checkBackContractExt(info, shareOrg)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改", "PledgeBillSubmitChangeValidator_3", "tmc-gm-business", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 检查担保合同是否被引用
     */
    private boolean checkContract(DynamicObject info, Long realRightPersonId) {
        // 已审核的担保合同
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        // A contract can reference the pledge from either the morentity or the pletgageentity
        // entry, so it matches when either entry holds this bill's id, and only audited contracts
        // count.
        QFilter mFilter = new QFilter("morentity.m_pleg.id", QCP.equals, info.getPkValue());
        QFilter pFilter = new QFilter("pletgageentity.p_pleg.id", QCP.equals, info.getPkValue());

        QFilter mpFilter = mFilter.or(pFilter);

        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteeorg.a_guaranteeorg", mpFilter.and(auditFilter).toArray());
        if (EmptyUtil.isEmpty(contractBillList)) {
            return false;
        }
        // Returns true on the first row whose guarantee org is set and differs from the real right
        // person. For example, real right person 100 and a row with org 200 gives true, while rows
        // with org 100 or no org are passed over.
        for (DynamicObject contractBill : contractBillList) {
            Long guaranteeOrg = contractBill.getLong("entry_guaranteeorg.a_guaranteeorg");
            // 抵质押物实际权证人与担保合同引用的担保单位不为同一组织，不允许提交变更
            if (EmptyUtil.isNoEmpty(guaranteeOrg) && !guaranteeOrg.equals(realRightPersonId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counter-guarantee variant of checkContract. It matches the pledge in the cmorentity or
     * cpletgageentity entries of audited contracts and compares each row's guaranteed org with the
     * real right person, returning true on the first set org that differs.
     */
    private boolean checkBackContract(DynamicObject info, Long realRightPersonId) {
        // 已审核的担保合同
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter cmFilter = new QFilter("cmorentity.cm_pleg.id", QCP.equals, info.getPkValue());
        QFilter cpFilter = new QFilter("cpletgageentity.cp_pleg.id", QCP.equals, info.getPkValue());
        QFilter cmpFilter = cmFilter.or(cpFilter);
        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteedorg.b_guaranteedorg", cmpFilter.and(auditFilter).toArray());
        if (EmptyUtil.isEmpty(contractBillList)) {
            return false;
        }
        for (DynamicObject contractBill : contractBillList) {
            Long guaranteedOrg = contractBill.getLong("entry_guaranteedorg.b_guaranteedorg");
            // 抵质押物实际权证人与担保合同被担保单位不为同一组织，不允许提交变更
            if (EmptyUtil.isNoEmpty(guaranteedOrg) && !guaranteedOrg.equals(realRightPersonId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查共享单位之外的组织在担保合同是否被使用（变更为指定共享校验）
     */
    private boolean checkContractExt(DynamicObject info, DynamicObjectCollection shareOrg) {
        // 已审核的担保合同
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter mFilter = new QFilter("morentity.m_pleg.id", QCP.equals, info.getPkValue());
        QFilter pFilter = new QFilter("pletgageentity.p_pleg.id", QCP.equals, info.getPkValue());

        QFilter mpFilter = mFilter.or(pFilter);
        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteeorg.a_guaranteeorg", mpFilter.and(auditFilter).toArray());
        if (EmptyUtil.isEmpty(contractBillList)) {
            return false;
        }

        // Share-org ids are collected as Long so that contains can match the Long guarantee org
        // read from each contract row; an empty entry list makes every set guarantee org count as
        // outside.
        List<Long> shareOrgIdList = shareOrg.stream().map(o -> (Long) o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());

        // For example, share orgs 10 and 20 with contract rows for orgs 10 and 30 return true at
        // the row for 30.
        for (DynamicObject contractBill : contractBillList) {
            Long guaranteeOrg = contractBill.getLong("entry_guaranteeorg.a_guaranteeorg");
            // 担保合同引用的担保单位不在共享组织中，不允许提交变更
            if (EmptyUtil.isNoEmpty(guaranteeOrg)) {
                if (!shareOrgIdList.contains(guaranteeOrg)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * 检查共享单位之外的组织在担保合同反担保是否被使用（变更为指定共享校验）
     */
    private boolean checkBackContractExt(DynamicObject info, DynamicObjectCollection shareOrg) {
        // 已审核的担保合同
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter cmFilter = new QFilter("cmorentity.cm_pleg.id", QCP.equals, info.getPkValue());
        QFilter cpFilter = new QFilter("cpletgageentity.cp_pleg.id", QCP.equals, info.getPkValue());
        QFilter cmpFilter = cmFilter.or(cpFilter);
        DynamicObjectCollection contractBillList = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteedorg.b_guaranteedorg", cmpFilter.and(auditFilter).toArray());
        if (EmptyUtil.isEmpty(contractBillList)) {
            return false;
        }

        // Same check as checkContractExt, but over counter-guarantee entries, with each row's
        // guaranteed org tested against the submitted share orgs.
        List<Long> shareOrgIdList = shareOrg.stream().map(o -> (Long) o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());

        for (DynamicObject contractBill : contractBillList) {
            Long guaranteedOrg = contractBill.getLong("entry_guaranteedorg.b_guaranteedorg");
            // 担保合同被担保单位不在共享组织中，不允许提交变更
            if (EmptyUtil.isNoEmpty(guaranteedOrg)) {
                if (!shareOrgIdList.contains(guaranteedOrg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否删除了共享分录的共享组织（指定共享变更指定共享校验）
     */
    private boolean isDelete(DynamicObjectCollection shareOrgFromDb, DynamicObjectCollection shareOrg) {
        // With no stored share orgs nothing can have been removed, so false is returned even if
        // the submitted list is also empty.
        if (EmptyUtil.isEmpty(shareOrgFromDb)) {
            return false;
        }
        // 删除了所有的组织
        if (EmptyUtil.isEmpty(shareOrg)) {
            return true;
        }

        // Orgs are compared by primary key value. For example, stored orgs 10 and 20 with
        // submitted org 10 returns true, while stored 10 with submitted 10 and 20 returns false
        // because only removals matter.
        List<Object> dbList = shareOrgFromDb.stream().map(o -> o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());
        List<Object> list = shareOrg.stream().map(o -> o.getDynamicObject("eorg").getPkValue()).collect(Collectors.toList());
        for (Object shareDb : dbList) {
            //共享分录中存在被删除的共享组织
            if (!list.contains(shareDb)) {
                return true;
            }
        }

        return false;
    }

}
