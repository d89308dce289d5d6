// Replacement for the framework layer: request to use a credit limit.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean {

    // The setters with an empty body take values that nothing in the stand-in reads.
    private Long pkId;
    private String entityName;
    private String creditLimitNo;
    private BigDecimal bizAmt;
    private BigDecimal creditRatio;
    private BigDecimal maxAmt;
    private Boolean preOccupy;

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOrgId(Long orgId) {
    }

    public void setFinOrgId(Long finOrgId) {
    }

    public void setCurrencyId(Long currencyId) {
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    public void setCreditTypeId(Long creditTypeId) {
    }

    public void setCreditVariety(String creditVariety) {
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
    }

    public void setEndDate(Date endDate) {
    }

    public void setPart(boolean part) {
    }

    public void setPreOccupy(Boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public void setSourceBillId(Long sourceBillId) {
    }

    public void setSourceType(String sourceType) {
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
