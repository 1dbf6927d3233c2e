/*
 * Immutable pair of an element code found in a formula and that element's id, which
 * ElementUtil.parseElementDependencyElement leaves null when the code is not a known element.
 */
package kd.taxc.tctrc.common.entity.calculate;

/**
 * 公式中依赖的元素
 */
public class ElementDependencyElementDo {

    private final String elementCode;
    private final Long elementId;

    public ElementDependencyElementDo(String elementCode, Long elementId) {
        this.elementCode = elementCode;
        this.elementId = elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public Long getElementId() {
        return elementId;
    }
}
