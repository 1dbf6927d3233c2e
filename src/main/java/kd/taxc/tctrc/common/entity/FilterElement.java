/*
 * Holds the element id of one filter row; the id may be null, and ElementUtil skips such rows when
 * it collects ids.
 */
package kd.taxc.tctrc.common.entity;

/**
 * 验证风险筛选条件中的一行，指向一个元素
 */
public class FilterElement {

    private Long elementId;

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }
}
