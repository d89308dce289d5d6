// Replacement for the framework layer: counterparty unit types.
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    // Also used as the list form id of the organisation picker.
    BOSORG("bos_org");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
