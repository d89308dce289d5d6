/*
 * Holds the one enumerated pledge attribute code, "counterguarantee". The other codes of the field
 * are used as literals.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵质押物属性（gm_pledgebill.attribute）。同一字段的其他取值 "mortgage"、"pledge"
 * 由调用方直接以字面量使用。
 */
public enum PledgeTypeEnum {

    // 反担保
    COUNTER_GUARANTEE("counterguarantee");

    private final String value;

    PledgeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
