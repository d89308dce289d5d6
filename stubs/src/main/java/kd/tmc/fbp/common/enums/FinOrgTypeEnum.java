// Replacement for the framework layer: financial institution types.
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    BANK("bank");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
