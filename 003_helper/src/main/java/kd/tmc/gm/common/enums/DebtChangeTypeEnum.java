/*
 * Holds the two changetype codes of a debt registration. getValue returns the stored code,
 * "occupy" or "release".
 */
package kd.tmc.gm.common.enums;

/**
 * 债务登记变更类型（gm_debt_register.changetype）
 */
public enum DebtChangeTypeEnum {

    // 占用
    DEBT_OCCUPY("occupy"),
    // 释放
    DEBT_RELEASE("release");

    private final String value;

    DebtChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
