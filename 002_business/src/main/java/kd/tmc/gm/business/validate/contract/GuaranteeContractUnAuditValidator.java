/*
 * Blocks unaudit of a guarantee contract when any of four conditions holds. Its business status is
 * in progress or closed; a pledge bill generated from it as a counter guarantee is submitted or
 * audited; the guarantee usage table records bills that use it; or a guarantee change application
 * points to it. Each condition is checked on its own and adds its own error message, so one
 * contract may collect several.
 */
package kd.tmc.gm.business.validate.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;

/**
 * 担保合同 反审核校验器
 */
public class GuaranteeContractUnAuditValidator  extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Fields loaded into each data entity; isneedreg decides whether the pledge bill lookup
        // runs.
        List<String> sl = new ArrayList<>(10);
        sl.add("bizstatus");
        sl.add("isneedreg");
        sl.add("sourcebillid");
        return sl;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject info = extendedDataEntity.getDataEntity();

            if (GuaConBizStatusEnum.DOING.getValue().equals(info.getString("bizstatus"))
                    || GuaConBizStatusEnum.CLOSED.getValue().equals(info.getString("bizstatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保合同在执行中或已关闭，不允许反审核。", "GuaranteeContractUnAuditValidator_0", "tmc-gm-business", new Object[0]));
            }

            // 反担保生成的抵质押物已提交或已审核时不能反审核
            if (info.getBoolean("isneedreg")) {
                // Pledge bills are matched by this contract's primary key as sourcebillid and by
                // this entity type's name as billsource, so bills with the same source id but a
                // different source form are excluded.
                DynamicObjectCollection pledgeBills = QueryServiceHelper.query("gm_pledgebill", "id,billno,billstatus",
                        new QFilter[] { new QFilter("sourcebillid", "=", info.getPkValue())
                                , new QFilter("billsource", "=", info.getDataEntityType().getName())});
                if (EmptyUtil.isNoEmpty(pledgeBills)) {
                    // Only the first matching pledge bill is examined.
                    DynamicObject bill = pledgeBills.get(0);
                    String tipMsg = "";
                    if (BillStatusEnum.SUBMIT.getValue().equals(bill.getString("billstatus"))) {
                        tipMsg = BillStatusEnum.SUBMIT.getName();
                    } else if (BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                        tipMsg = BillStatusEnum.AUDIT.getName();
                    }

                    // tipMsg stays empty for any status other than submitted or audited, so such a
                    // pledge bill does not block unaudit.
                    if (EmptyUtil.isNoEmpty(tipMsg)) {
                        // The message template takes the pledge bill number as its first argument
                        // and the status display name as its second.
                        this.addErrorMessage(extendedDataEntity
                                , String.format(ResManager.loadKDString("反担保生成的抵质押物[%1$s]%2$s，不允许反审核。", "GuaranteeContractUnAuditValidator_1", "tmc-gm-business", new Object[0])
                                        , bill.getString("billno"), tipMsg));
                    }

                }
            }

            // 使用情况表中记录了对应的业务单据，则不能反审核
            Long pk = info.getLong("id");
            QFilter gQF = new QFilter("gcontract.id", "=", pk);
            // Usage rows are found by this contract's id in gcontract, reading the source bill
            // number and the source bill type number.
            DynamicObjectCollection gcUse = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", "gsrcbillno", "gsrcbilltype"), gQF.toArray());
            // 使用情况记录了单据则不能反审核，提示单据
            if (EmptyUtil.isNoEmpty(gcUse)) {
                // Bill numbers are grouped by form display name, and the groups are joined with
                // semicolons in the message. For example, usage rows B1 and B2 whose type resolves
                // to a form named N give the entry N:B1,B2.
                Map<String, List<String>> useListMap = new HashMap<>(16);
                for (DynamicObject gu : gcUse) {
                    // One extra query per usage row looks up the form display name in bos_formmeta
                    // by the stored bill type number.
                    DynamicObject srcBill = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[] { new QFilter("number", "=", gu.getString("gsrcbilltype")) });
                    String billtype = srcBill.getString("name");
                    List<String> billNos = useListMap.get(billtype);
                    if (billNos == null) {
                        billNos = new ArrayList<>(5);
                        useListMap.put(billtype, billNos);
                    }
                    billNos.add(gu.getString("gsrcbillno"));
                }
                List<String> billmsg = new ArrayList<>(useListMap.size());
                for (Map.Entry<String, List<String>> entry : useListMap.entrySet()) {
                    billmsg.add(entry.getKey() + ":" + String.join(",", entry.getValue()));
                }
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("已被业务单据%s引用，不能反审核。", "GuaranteeContractUnAuditValidator_3", "tmc-gm-business", new Object[0]),
                        String.join(";", billmsg)));
            }

            // 存在担保变更申请单则不能反审核
            Object pkValue = info.getPkValue();
            QFilter qFilter = new QFilter("guacontract.id", "=", pkValue);
            // Any existing change application whose guacontract is this contract blocks unaudit,
            // whatever its status.
            if (TmcDataServiceHelper.exists("gm_guaranteeapply", new QFilter[]{qFilter})) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在变更申请单，不允许反审核。", "GuaranteeContractUnAuditValidator_2", "tmc-gm-business", new Object[0]));
            }
        }
    }
}
