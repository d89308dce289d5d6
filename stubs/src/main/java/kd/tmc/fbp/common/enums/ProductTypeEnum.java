// Replacement for the framework layer: source-bill form ids of financing products and their entities.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    // Only the pairs the project code pins; an unknown form id gives null and callers use it as is.
    CREDITLIMIT("cfm_creditlimit", "cfm_creditlimit"),
    LOANCONTRACT("cfm_loancontractbill", "cfm_loancontractbill");

    private final String formId;
    private final String entity;

    ProductTypeEnum(String formId, String entity) {
        this.formId = formId;
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}
