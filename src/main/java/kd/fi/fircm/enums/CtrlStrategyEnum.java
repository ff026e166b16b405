/*
 * Maps base-data control strategy constants to their stored string codes, which getValue returns.
 */
package kd.fi.fircm.enums;

/**
 * 基础资料控制策略
 */
public enum CtrlStrategyEnum {
    GLOBAL_SHARED("5");

    private final String value;

    CtrlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
