/*
 * Risk kinds keyed by the one-character codes stored in risk definitions; getKey gives the code,
 * for example "2" for VERIFY.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险类型
 */
public enum RiskTypeEnum {

    /**
     * 指标
     */
    NUMBER("1"),
    /**
     * 验证
     */
    VERIFY("2"),
    /**
     * 抽样
     */
    SAMPLING("3");

    private final String key;

    RiskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
