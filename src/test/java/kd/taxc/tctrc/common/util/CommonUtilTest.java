/*
 * Checks the shared helpers: which values count as empty, how numeric constants are told apart
 * from element numbers, how formula references are parsed along with their ids, and that an
 * unknown entity id throws.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;

import org.junit.jupiter.api.Test;

class CommonUtilTest {

    @Test
    void blankTextAndEmptyContainersAreEmpty() {
        // A blank string, a zero-length array, an empty map and an empty list must all be empty.
        assertTrue(EmptyCheckUtils.isEmpty("  ") && EmptyCheckUtils.isEmpty(new DynamicObject[0])
                && EmptyCheckUtils.isEmpty(Collections.emptyMap()) && EmptyCheckUtils.isEmpty(Collections.emptyList()));
        // " zzs" holds a non-blank character and an array holding one null has length one, so
        // neither is empty.
        assertTrue(EmptyCheckUtils.isNotEmpty(" zzs") && EmptyCheckUtils.isNotEmpty(new Object[]{null})
                && EmptyCheckUtils.isNotEmpty(Collections.singletonList(1)));
    }

    @Test
    void numericConstantsAreNotElementNumbers() {
        Map<String, String> numberToName = Collections.singletonMap("100", "甲");
        assertTrue(ElementUtil.isConstantNumberNew("-2.5", numberToName));
        // 100 is numeric but is a key of the map, so it counts as an element number.
        assertFalse(ElementUtil.isConstantNumberNew("100", numberToName));
        // "A1" is not in the map, but it fails the numeric pattern.
        assertFalse(ElementUtil.isConstantNumberNew("A1", numberToName));
    }

    @Test
    void formulaDependenciesCarryTheIdsOfKnownElements() {
        // A data object with no entity type is enough, since only its id property is read.
        DynamicObject element = new DynamicObject(null);
        element.set("id", 7L);
        List<ElementDependencyElementDo> elements = ElementUtil.parseElementDependencyElement("${甲|E1} * (${乙|E9} + 2)",
                Collections.singletonMap("E1", element));
        // E9 is not in the map, so it keeps a null id, and the bare 2 yields no entry.
        assertEquals("E1 7 E9 null", elements.get(0).getElementCode() + " " + elements.get(0).getElementId() + " "
                + elements.get(1).getElementCode() + " " + elements.get(1).getElementId());
        // A null formula gives an empty list rather than an exception.
        assertTrue(ElementUtil.parseElementDependencyElement(null, Collections.emptyMap()).isEmpty());
    }

    @Test
    void unknownEntityThrows() {
        // An unknown entity id must fail with IllegalArgumentException from the metadata lookup.
        assertThrows(IllegalArgumentException.class, () -> MetadataUtil.getEntityById("no_such_entity"));
    }
}
