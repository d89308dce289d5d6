/*
 * Each constant pairs a pledge-kind source code with the form the pledge number is picked from.
 * For example, DEPOSIT_MANAGEMENT gives "deposit" and cim_deposit.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵质押物种类的来源（source）。formId 是抵质押物编号（pledgeno）要选的资料，
 * 写进抵质押物单的 baseedittype。
 */
public enum PledgeSourceEnum {

    // 固定资产
    FIXED_ASSETS("fixedassets", "bd_fixedasset"),
    // 存款管理
    DEPOSIT_MANAGEMENT("deposit", "cim_deposit"),
    // 投资理财
    INVESTMENT_FINANCE("finance", "cim_finsubscribe");

    private final String value;
    private final String formId;

    PledgeSourceEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }
}
