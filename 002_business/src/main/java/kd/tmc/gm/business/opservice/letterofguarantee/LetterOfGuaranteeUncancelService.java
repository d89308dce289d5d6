package kd.tmc.gm.business.opservice.letterofguarantee;

/**
 * 保函反注销服务：业务状态回到已登记，清空取消人、取消时间
 */
public class LetterOfGuaranteeUncancelService extends LetterOfGuaranteeCancelService {

    /**
     * Reuses the cancel service's selector and save, passing "uncancel" to the helper instead.
     */
    @Override
    protected String getOp() {
        return "uncancel";
    }
}
