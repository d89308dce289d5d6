package kd.tmc.gm.common.enums;

/**
 * 担保申请类型（gm_guaranteeapply.applytype）
 */
public enum GuaContractApplTypeEnum {

    // 新增申请
    ADD("add"),
    // 变更申请
    CHANGE("change");

    private final String value;

    GuaContractApplTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An empty apply type (a fresh form) is neither an add nor a change apply.
     */
    public static boolean isAddApply(String applyType) {
        return ADD.getValue().equals(applyType);
    }

    public static boolean isChangeApply(String applyType) {
        return CHANGE.getValue().equals(applyType);
    }
}
