/*
 * Holds the guarantee-way codes stored comma-separated in a multi-select field. ENSUAMT stores
 * "margin", and none of the four codes contains another.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保方式（guaranteeway、countorguaway，多选，逗号分隔）。
 * 调用方用 String.contains 判断是否选中，所以任何一个值都不能包含另一个值，也不能含逗号。
 */
public enum GuaranteeWayEnum {

    // 保证
    ENSURE("ensure"),
    // 保证金
    ENSUAMT("margin"),
    // 抵押
    MORTGAGE("mortgage"),
    // 质押
    PLEDGE("pledge");

    private final String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
