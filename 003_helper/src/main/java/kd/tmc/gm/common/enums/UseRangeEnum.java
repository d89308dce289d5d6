/*
 * Holds the usable-range codes of a pledge bill and their localized labels. The static getName
 * scans values() for the matching code and returns the label from ResManager, or null when nothing
 * matches.
 */
package kd.tmc.gm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 抵质押物使用范围（gm_pledgebill.usablerange）
 */
public enum UseRangeEnum {

    // 组织专用
    ORG("org"),
    // 共享
    SHARE("share"),
    // 指定共享
    SPECIFY_SHARE("specifyshare");

    private final String value;

    UseRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null when the value matches no constant.
     */
    public static String getName(String value) {
        // equals is called on each constant's code, so a null value matches nothing and the method
        // returns null.
        for (UseRangeEnum useRange : values()) {
            if (useRange.getValue().equals(value)) {
                return useRange.getName();
            }
        }
        return null;
    }

    /**
     * The default branch serves SPECIFY_SHARE, the only constant not named in a case.
     */
    private String getName() {
        switch (this) {
            case ORG:
                return ResManager.loadKDString("组织专用", "UseRangeEnum_0", "tmc-gm-common", new Object[0]);
            case SHARE:
                return ResManager.loadKDString("共享", "UseRangeEnum_1", "tmc-gm-common", new Object[0]);
            default:
                return ResManager.loadKDString("指定共享", "UseRangeEnum_2", "tmc-gm-common", new Object[0]);
        }
    }
}
