// Replacement for the framework layer: application ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc"),
    GM("gm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
