/*
 * Reads element references out of filter rows and formula text. parseElementDependencyElement
 * walks the ${name|number} matches in formula order and pairs each number with the id found in the
 * caller's number-to-element map. isConstantNumberNew tells a plain numeric token apart from an
 * element number that only looks numeric.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;

/**
 * 元素工具
 */
public class ElementUtil {

    /**
     * 公式中的元素：${名称|编号}
     */
    private static final Pattern ELEMENT_PATTERN = Pattern.compile("\\$\\{[^|}]*\\|([^}]*)}");

    /**
     * 筛选条件中包含的元素id
     */
    public static Set<Long> getFilterElementContainsElementId(List<FilterElement> filterElements) {
        // Null ids are dropped and repeats collapse into one; a null list throws
        // NullPointerException.
        return filterElements.stream().map(FilterElement::getElementId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * 解析公式依赖的元素，元素编号在numberToElement中时带上其id
     */
    public static List<ElementDependencyElementDo> parseElementDependencyElement(String formula, Map<String, DynamicObject> numberToElement) {
        List<ElementDependencyElementDo> elements = new ArrayList<>();
        if (formula == null) {
            return elements;
        }
        // The name part may not contain | or }, and the number runs to the next }; in "${甲|E1} *
        // (${乙|E9} + 2)" the matches give E1 then E9, and the bare 2 gives nothing.
        Matcher matcher = ELEMENT_PATTERN.matcher(formula);
        while (matcher.find()) {
            // Each occurrence adds an entry, so a number used twice in a formula appears twice, in
            // formula order.
            DynamicObject element = numberToElement.get(matcher.group(1));
            // An unknown number still adds an entry, with a null id.
            elements.add(new ElementDependencyElementDo(matcher.group(1), element == null ? null : element.getLong("id")));
        }
        return elements;
    }

    /**
     * 是否为数字常量（不是元素编号）
     */
    public static boolean isConstantNumberNew(String content, Map<String, String> numberToName) {
        // The map is checked first, so "100" is not a constant when 100 is a known element number;
        // the pattern allows an optional minus, digits and an optional fraction, so "-2.5" matches
        // while "+3", ".5", "1." and "1e3" do not.
        return !numberToName.containsKey(content) && content.matches("-?\\d+(\\.\\d+)?");
    }
}
