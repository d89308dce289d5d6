// Replacement for the framework layer: how a report picks its organisations.
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORG("org"),
    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
