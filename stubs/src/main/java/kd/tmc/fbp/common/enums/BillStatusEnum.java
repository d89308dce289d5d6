// Replacement for the framework layer: bill status codes.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isAudit(String billStatus) {
        return AUDIT.value.equals(billStatus);
    }
}
