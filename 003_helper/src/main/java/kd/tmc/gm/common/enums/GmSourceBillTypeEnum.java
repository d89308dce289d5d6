/*
 * Holds the source bill types of guarantee quota use records. Each getValue is an entity number,
 * for example "gm_guaranteecontract".
 */
package kd.tmc.gm.common.enums;

/**
 * 担保额度使用记录的来源单据类型（gmbilltype）。值为单据的实体编码，
 * 与项目中其他单据类型字段的存法一致。
 */
public enum GmSourceBillTypeEnum {

    // 担保申请单
    GUARANTEE_APPLY("gm_guaranteeapply"),
    // 担保合同单
    GUARANTEE_CONTRACT("gm_guaranteecontract");

    private final String value;

    GmSourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
