/*
 * Each constant pairs a party-type code with the base-data form opened to pick a party of that
 * type. TMCORG shares bos_org with ORG, and both financial types share bd_finorginfo. The static
 * getFormId and getName find the constant through getByValue and return null when no code matches.
 * For a known code, getName returns the localized label that the private getName loads from
 * ResManager.
 */
package kd.tmc.gm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保方类型：说明担保人、被担保人、债权人、保证方取自哪种资料。
 * 值是报表直接按字面量比较的类型编码，formid 是选择该类型资料时打开的列表（基础资料）。
 */
public enum GuaranteeTypeEnum {

    // 本组织
    ORG("bos_org", "bos_org"),
    // 内部组织
    TMCORG("tmc_org", "bos_org"),
    // 金融组织-银行
    TMCBANK("tmc_bank", "bd_finorginfo"),
    // 金融组织-非银行
    TMCNOTBANK("tmc_otherbank", "bd_finorginfo"),
    // 客商
    PARTNER("bd_bizpartner", "bd_bizpartner"),
    // 其他：手工录入，没有对应资料
    OTHER("other", "");

    /**
     * The code stored on the bill and compared as a literal in reports, for example "tmc_bank".
     */
    private final String value;
    /**
     * The list form for picking the party. It is empty only for OTHER.
     */
    private final String formid;

    GuaranteeTypeEnum(String value, String formid) {
        this.value = value;
        this.formid = formid;
    }

    public String getValue() {
        return value;
    }

    /**
     * Empty for OTHER, whose party is free text.
     */
    public String getFormid() {
        return formid;
    }

    /**
     * Null when the type matches no constant.
     */
    public static String getFormId(String type) {
        GuaranteeTypeEnum typeEnum = getByValue(type);
        return typeEnum == null ? null : typeEnum.getFormid();
    }

    /**
     * Null when the value matches no constant.
     */
    public static String getName(String value) {
        GuaranteeTypeEnum typeEnum = getByValue(value);
        return typeEnum == null ? null : typeEnum.getName();
    }

    /**
     * A linear scan over values(). Because equals is called on each constant's own value, a null
     * argument matches nothing and gives null.
     */
    private static GuaranteeTypeEnum getByValue(String value) {
        for (GuaranteeTypeEnum typeEnum : values()) {
            if (typeEnum.getValue().equals(value)) {
                return typeEnum;
            }
        }
        return null;
    }

    /**
     * The default branch serves OTHER, the only constant not listed. The resource keys run from _0
     * to _5 in declaration order.
     */
    private String getName() {
        switch (this) {
            case ORG:
                return ResManager.loadKDString("本组织", "GuaranteeTypeEnum_0", "tmc-gm-common", new Object[0]);
            case TMCORG:
                return ResManager.loadKDString("内部组织", "GuaranteeTypeEnum_1", "tmc-gm-common", new Object[0]);
            case TMCBANK:
                return ResManager.loadKDString("金融组织-银行", "GuaranteeTypeEnum_2", "tmc-gm-common", new Object[0]);
            case TMCNOTBANK:
                return ResManager.loadKDString("金融组织-非银行", "GuaranteeTypeEnum_3", "tmc-gm-common", new Object[0]);
            case PARTNER:
                return ResManager.loadKDString("客商", "GuaranteeTypeEnum_4", "tmc-gm-common", new Object[0]);
            default:
                return ResManager.loadKDString("其他", "GuaranteeTypeEnum_5", "tmc-gm-common", new Object[0]);
        }
    }
}
