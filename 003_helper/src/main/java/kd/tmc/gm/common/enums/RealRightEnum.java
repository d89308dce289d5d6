/*
 * Holds the one realright code, "userorg", used to take the real-right holder from the bill's
 * funds org.
 */
package kd.tmc.gm.common.enums;

/**
 * 物权人取值方式（gm_pledgebill.realright）
 */
public enum RealRightEnum {

    // 取单据的资金组织（或其所属公司），物权人不可修改
    USER_ORG("userorg");

    private final String value;

    RealRightEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
