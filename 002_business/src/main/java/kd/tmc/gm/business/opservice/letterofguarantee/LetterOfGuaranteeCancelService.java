/*
 * Cancels letters of guarantee. The selector adds the status, canceller and modify fields.
 * LetterOfGuaranteeHelper fills them for the op that getOp returns, and the letters are then
 * saved. The uncancel subclass changes only getOp, so it shares the selector and the save.
 */
package kd.tmc.gm.business.opservice.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * 保函注销服务
 */
public class LetterOfGuaranteeCancelService extends AbstractTmcBizOppService {

    /**
     * The fields updateCancelRelFields writes.
     */
    @Override
    public List<String> getSelector() {
        // The superclass list is extended in place. Without these fields the loaded letters would
        // lack what the helper writes.
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("cancelledby");
        selector.add("cancelledtime");
        selector.add("modifier");
        selector.add("modifytime");
        return selector;
    }

    /**
     * Sets the cancel status, user and time on the letters and saves them.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LetterOfGuaranteeHelper.updateCancelRelFields(dataEntities, getOp());
        // The save runs after the helper, so it stores the new status, user and time.
        TmcDataServiceHelper.save(dataEntities);
    }

    /**
     * This is passed to updateCancelRelFields. It is the only member the uncancel service
     * overrides.
     */
    protected String getOp() {
        return "cancel";
    }
}
