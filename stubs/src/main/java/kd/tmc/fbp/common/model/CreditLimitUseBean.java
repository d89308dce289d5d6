// Replacement for the framework layer: request to use a credit limit.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean {

    private Long pkId;
    private String entityName;
    private Long orgId;
    private Long finOrgId;
    private Long currencyId;
    private String creditLimitNo;
    private Long creditTypeId;
    private String creditVariety;
    private BigDecimal bizAmt;
    private BigDecimal creditRatio;
    private BigDecimal maxAmt;
    private Date startDate;
    private Date endDate;
    private boolean part;
    private Boolean preOccupy;
    private Long sourceBillId;
    private String sourceType;

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPart(boolean part) {
        this.part = part;
    }

    public void setPreOccupy(Boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public Boolean getPreOccupy() {
        return preOccupy;
    }
}
