// Replacement for the framework layer: investment types of deposit and investment varieties.
package kd.tmc.fbp.common.enums;

import java.util.List;

public enum InvestTypeEnum {
    FIXED("fixed");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    /** The fixed-term investment types, as the values of an "in" filter. */
    public static List<String> getFixedGroup() {
        return List.of(FIXED.value);
    }
}
