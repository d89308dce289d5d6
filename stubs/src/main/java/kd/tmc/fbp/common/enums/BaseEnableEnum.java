// Replacement for the framework layer: enable state of base data.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
