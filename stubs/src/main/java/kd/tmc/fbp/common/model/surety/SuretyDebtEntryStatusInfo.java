// Replacement for the framework layer: status change of a surety debt entry.
package kd.tmc.fbp.common.model.surety;

public class SuretyDebtEntryStatusInfo {

    private Long id;
    private String entityName;
    private String bizStatus;

    public void setId(Long id) {
        this.id = id;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getId() {
        return id;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getBizStatus() {
        return bizStatus;
    }
}
