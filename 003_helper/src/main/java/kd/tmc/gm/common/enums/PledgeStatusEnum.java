/*
 * Holds the pledgestatus codes. CACELPLEDGE stores "cancelled" and RELEASEPLEDGE stores
 * "released", so compare by getValue.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵质押状态（gm_pledgebill.pledgestatus）
 */
public enum PledgeStatusEnum {

    // 在押
    PLEDGING("pledging"),
    // 已解押：可抵押价值降为 0
    RELEASEPLEDGE("released"),
    // 已注销
    CACELPLEDGE("cancelled");

    private final String value;

    PledgeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
