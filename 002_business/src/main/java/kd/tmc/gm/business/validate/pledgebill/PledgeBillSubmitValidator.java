/*
 * Checks pledge bills on submission. When usablerange is SPECIFY_SHARE, the share-org entry must
 * hold at least one row and every row must name an org in eorg; other ranges pass without checks.
 * getSelector adds the range and share-org fields so that they are loaded for validate.
 */
package kd.tmc.gm.business.validate.pledgebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.gm.common.enums.UseRangeEnum;

/**
 * 抵质押物 提交
 */
public class PledgeBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("usablerange");
        selectProperties.add("shareorgentry");
        selectProperties.add("shareorgentry.eorg");
        return selectProperties;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject pledgeBill = extendedDataEntity.getDataEntity();
            String useRange = pledgeBill.getString("usablerange");
            if (UseRangeEnum.SPECIFY_SHARE.getValue().equals(useRange)) {
                DynamicObjectCollection shareOrgEntries = pledgeBill.getDynamicObjectCollection("shareorgentry");
                // An empty entry list yields a single error and the per-row check is skipped.
                if (shareOrgEntries.isEmpty()) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("使用范围是指定共享,请维护共享组织分录。", "PledgeBillSubmitValidator_0", "tmc-gm-business", new Object[0]));
                } else {
                    // One error is added per row with no eorg, so two blank rows give the same
                    // message twice.
                    for (DynamicObject dynamicObject : shareOrgEntries) {
                        if (dynamicObject.getDynamicObject("eorg") == null) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("共享组织分录的资金组织不能为空。", "PledgeBillSubmitValidator_1", "tmc-gm-business", new Object[0]));
                        }
                    }
                }
            }
        }

    }

}
