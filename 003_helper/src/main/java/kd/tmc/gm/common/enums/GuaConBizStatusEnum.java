/*
 * Holds the contract bizstatus codes. The constant REGISTED stores "registered", so code should
 * compare by getValue, not by constant name.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保合同业务状态（gm_guaranteecontract.bizstatus）
 */
public enum GuaConBizStatusEnum {

    // 执行中
    DOING("doing"),
    // 已登记
    REGISTED("registered"),
    // 变更中
    CHANGING("changing"),
    // 已关闭；报表里同一字段直接按字面量 'closed' 过滤
    CLOSED("closed");

    private final String value;

    GuaConBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
