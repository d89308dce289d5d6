/*
 * Validates a guarantee contract on save by checking three parties: the guarantor entry rows, the
 * guaranteed-party entry rows and the creditor on the header. For each row, and for the header,
 * GuaranteeHelper.checkBaseIdFromName is given a type field, a text field and a base-data field. A
 * false result adds an error naming the party and, for entries, the row. Errors accumulate per
 * data entity, and checking does not stop at the first failure.
 */
package kd.tmc.gm.business.validate.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * 担保合同 保存校验器
 */
public class GuaranteeContractSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Every field passed to checkBaseIdFromName below, plus the two entry collections, must be
        // listed here so that it is loaded.
        List<String> sl = new ArrayList<>(16);
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");

        sl.add("a_guaranteetype");
        sl.add("b_reguaranteetype");
        sl.add("creditortype");

        sl.add("a_guaranteeorgtext");
        sl.add("b_guaranteedorgtext");
        sl.add("creditortext");

        sl.add("a_guaranteeorg");
        sl.add("b_guaranteedorg");
        sl.add("creditor");
        return sl;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();

            DynamicObjectCollection guaranteeOrgCollection = data.getDynamicObjectCollection("entry_guaranteeorg");
            //校验担保人分录
            if (EmptyUtil.isEmpty(guaranteeOrgCollection)) {
                // An empty guarantor entry only records an error; the loop below then runs zero
                // times, and the other checks still run.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“担保人分录信息”。", "GuaranteeContractSaveValidator_3", "tmc-gm-business", new Object[0]));
            }
            for (int i = 0; i < guaranteeOrgCollection.size(); i++) {
                if (!GuaranteeHelper.checkBaseIdFromName(guaranteeOrgCollection.get(i), "a_guaranteetype", "a_guaranteeorgtext", "a_guaranteeorg")) {
                    // Row numbers in the message are one-based, so the entry at index 0 is
                    // reported as row 1.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("担保人分录第%s行对应的基础资料不存在，请检查。", "GuaranteeContractSaveValidator_0", "tmc-gm-business", new Object[]{i + 1}));
                }
            }

            // 校验被担保人
            DynamicObjectCollection guaranteedOrgCollection = data.getDynamicObjectCollection("entry_guaranteedorg");
            //校验被担保人
            if (EmptyUtil.isEmpty(guaranteedOrgCollection)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“被担保人分录信息”。", "GuaranteeContractSaveValidator_4", "tmc-gm-business", new Object[0]));
            }
            // Same row check as the guarantor entry, using the guaranteed-party field set with the
            // b_ prefixes.
            for (int i = 0; i < guaranteedOrgCollection.size(); i++) {
                if (!GuaranteeHelper.checkBaseIdFromName(guaranteedOrgCollection.get(i), "b_reguaranteetype", "b_guaranteedorgtext", "b_guaranteedorg")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("被担保人分录第%s行对应的基础资料不存在，请检查。", "GuaranteeContractSaveValidator_1", "tmc-gm-business", new Object[]{i + 1}));
                }
            }

            // 校验债权人
            boolean creditorFound = GuaranteeHelper.checkBaseIdFromName(data, "creditortype", "creditortext", "creditor");
            // The creditor is a single set of header fields, so its failure message carries no row
            // number.
            if (!creditorFound) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("债权人对应的基础资料不存在，请检查。", "GuaranteeContractSaveValidator_2", "tmc-gm-business", new Object[0]));
            }
        }
    }
}
