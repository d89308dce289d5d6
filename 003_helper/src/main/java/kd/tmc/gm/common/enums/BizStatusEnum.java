/*
 * Codes for the bizstatus of issued and received letters. getValue returns the stored code, for
 * example "claimed" for CLAIMED.
 */
package kd.tmc.gm.common.enums;

/**
 * 保函业务状态（开函、收函的 bizstatus）
 */
public enum BizStatusEnum {

    // 登记中
    REGISTERING("registering"),
    // 已登记
    REGISTERED("registered"),
    // 已索赔
    CLAIMED("claimed"),
    // 已注销
    CANCELLED("cancelled");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
