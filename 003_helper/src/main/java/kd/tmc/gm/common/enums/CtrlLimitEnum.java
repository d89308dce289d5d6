/*
 * Holds the two ctrllimit codes of a guarantee quota. getValue returns the stored code, for
 * example "guaranteedorg".
 */
package kd.tmc.gm.common.enums;

/**
 * 担保额度控制对象（gm_guaranteequota.ctrllimit）
 */
public enum CtrlLimitEnum {

    // 担保人
    GUARANTEE_ORG("guaranteeorg"),
    // 被担保人
    GUARANTEED_ORG("guaranteedorg");

    private final String value;

    CtrlLimitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
