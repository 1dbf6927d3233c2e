/*
 * Maps the codes of the old tax type combo to base tax type ids, for example "qysds" to QYSDS with
 * base id "3".
 */
package kd.taxc.tctrc.common.enums;

/**
 * 旧税种下拉框的税种，及其对应的基础资料税种id
 */
public enum TaxTypeEnum {

    ZZS("zzs", "1"),
    XFS("xfs", "2"),
    QYSDS("qysds", "3"),
    GRSDS("grsds", "4"),
    YHS("yhs", "5"),
    FCS("fcs", "6"),
    CZTDSYS("cztdsys", "7"),
    TDZZS("tdzzs", "8");

    private final String type;
    private final String baseTaxType;

    TaxTypeEnum(String type, String baseTaxType) {
        this.type = type;
        this.baseTaxType = baseTaxType;
    }

    public String getBaseTaxType() {
        return baseTaxType;
    }

    /**
     * 未知的税种编码返回null
     */
    public static TaxTypeEnum getTaxByType(String type) {
        for (TaxTypeEnum taxTypeEnum : values()) {
            // The match is exact, so " zzs" or "ZZS" gives null; a null argument also gives null,
            // since equals on null is false.
            if (taxTypeEnum.type.equals(type)) {
                return taxTypeEnum;
            }
        }
        return null;
    }
}
