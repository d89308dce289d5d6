// Replacement for the framework layer: one use of a guarantee contract by a business bill.
package kd.tmc.fbp.common.model.guaranteeuse;

import java.math.BigDecimal;
import java.util.Date;

public class GuaranteeUseBean {

    private Long gContractId;
    private BigDecimal gAmount;
    private BigDecimal gRatio;
    private Long srcBillId;
    private String srcBillNo;
    private String srcBillType;
    private BigDecimal bizAmount;
    private Long debtOrgId;
    private Long debtCurrencyId;
    private BigDecimal exchrate;
    private Date debtStartDate;
    private Date debtEndDate;
    private String cparty;
    private String comment;

    public Long getgContractId() {
        return gContractId;
    }

    public void setgContractId(Long gContractId) {
        this.gContractId = gContractId;
    }

    public BigDecimal getgAmount() {
        return gAmount;
    }

    public void setgAmount(BigDecimal gAmount) {
        this.gAmount = gAmount;
    }

    public BigDecimal getgRatio() {
        return gRatio;
    }

    public void setgRatio(BigDecimal gRatio) {
        this.gRatio = gRatio;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public BigDecimal getBizAmount() {
        return bizAmount;
    }

    public void setBizAmount(BigDecimal bizAmount) {
        this.bizAmount = bizAmount;
    }

    public Long getDebtOrgId() {
        return debtOrgId;
    }

    public void setDebtOrgId(Long debtOrgId) {
        this.debtOrgId = debtOrgId;
    }

    public Long getDebtCurrencyId() {
        return debtCurrencyId;
    }

    public void setDebtCurrencyId(Long debtCurrencyId) {
        this.debtCurrencyId = debtCurrencyId;
    }

    public BigDecimal getExchrate() {
        return exchrate;
    }

    public void setExchrate(BigDecimal exchrate) {
        this.exchrate = exchrate;
    }

    public Date getDebtStartDate() {
        return debtStartDate;
    }

    public void setDebtStartDate(Date debtStartDate) {
        this.debtStartDate = debtStartDate;
    }

    public Date getDebtEndDate() {
        return debtEndDate;
    }

    public void setDebtEndDate(Date debtEndDate) {
        this.debtEndDate = debtEndDate;
    }

    public String getCparty() {
        return cparty;
    }

    public void setCparty(String cparty) {
        this.cparty = cparty;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
