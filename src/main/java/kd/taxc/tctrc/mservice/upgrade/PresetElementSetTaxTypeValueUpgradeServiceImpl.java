/*
 * Fills in the tax type of preset bottom-level elements during an upgrade, using the preset risk
 * definitions that refer to them. getElementTaxTypeIdSetMap gathers tax-type sets for the elements
 * named by non-sampling risks that have exactly one tax type. execute then pushes each set down
 * through element formulas with recurseParseElementFormula until it reaches bottom elements. A
 * bottom element is updated only if it ends up with exactly one tax type and has none yet, and all
 * updates are saved in a single call at the end.
 */
package kd.taxc.tctrc.mservice.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * 升级预置元素集税种值
 */
public class PresetElementSetTaxTypeValueUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Any exception from execute fails the result and puts its stack trace into both the log
        // and the error info; a failure while loading or mapping saves nothing, since saving is
        // the last step.
        UpgradeResult result = new UpgradeResult();
        boolean success;
        String log = "update data success";
        String info = "update data success";
        try {
            execute();
            success = true;
        } catch (Exception exception) {
            success = false;
            log = ExceptionUtils.getExceptionStackTraceMessage(exception);
            info = log;
        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void execute() {
        // Only preset elements are indexed, so ids or codes that name other elements are skipped
        // below.
        DynamicObject[] elementObjects = BusinessDataServiceHelper.load("tdm_element_group", "id,number,formula,taxtype,bottom", new QFilter[]{new QFilter("preset", "=", "1")});
        // 该key-元素id，value-元素信息
        Map<Long, DynamicObject> elementWithIdKeyMap = new HashMap<Long, DynamicObject>(16);
        // 该key-元素编号，value-元素
        Map<String, DynamicObject> elementWithNumberKeyMap = new HashMap<String, DynamicObject>(16);
        for (DynamicObject elementObject : elementObjects) {
            elementWithIdKeyMap.put(elementObject.getLong("id"), elementObject);
            elementWithNumberKeyMap.put(elementObject.getString("number"), elementObject);
        }
        // 该key-元素id，value-元素税种id集合
        Map<Long, Set<Long>> elementTaxTypeIdSetMap = getElementTaxTypeIdSetMap();
        // 该key-底层元素id，value-元素税种id集合
        Map<Long, Set<Long>> bottomElementTaxTypeIdSetMap = new HashMap<Long, Set<Long>>(16);
        // A bottom element takes its set directly; any other element passes its set to every
        // bottom element its formula reaches.
        for (Map.Entry<Long, Set<Long>> elementTaxTypeIdSetMapEntry : elementTaxTypeIdSetMap.entrySet()) {
            DynamicObject element = elementWithIdKeyMap.get(elementTaxTypeIdSetMapEntry.getKey());
            if (element == null) {
                continue;
            }
            if (element.getBoolean("bottom")) {
                setElementTaxTypeIdSetMap(bottomElementTaxTypeIdSetMap, element.getLong("id"), elementTaxTypeIdSetMapEntry.getValue());
                continue;
            }
            recurseParseElementFormula(bottomElementTaxTypeIdSetMap, elementWithNumberKeyMap, element.getString("formula"), elementTaxTypeIdSetMapEntry.getValue());
        }
        List<DynamicObject> updateElements = new ArrayList<DynamicObject>(16);
        for (Map.Entry<Long, Set<Long>> bottomElementTaxTypeIdSetMapEntry : bottomElementTaxTypeIdSetMap.entrySet()) {
            // An element reached with two or more tax types is ambiguous and keeps its current
            // value.
            if (bottomElementTaxTypeIdSetMapEntry.getValue().size() != 1) {
                continue;
            }
            DynamicObject element = elementWithIdKeyMap.get(bottomElementTaxTypeIdSetMapEntry.getKey());
            // An existing tax type is never overwritten; only elements with taxtype id 0 are
            // filled.
            if (element.getLong("taxtype.id") != 0) {
                continue;
            }
            element.set("taxtype", bottomElementTaxTypeIdSetMapEntry.getValue().iterator().next());
            updateElements.add(element);
        }
        SaveServiceHelper.update(updateElements.toArray(new DynamicObject[0]));
    }

    /**
     * Sampling risks, and risks with zero or several tax types, contribute nothing. A number-type
     * risk maps its own element. A verify-type risk maps every element found in the FilterElement
     * lists stored in each entryentity1 json_tag.
     */
    private Map<Long, Set<Long>> getElementTaxTypeIdSetMap() {
        DynamicObject[] riskObjects = BusinessDataServiceHelper.load("tctrc_risk_definition", "id,element,entryentity1,entryentity1.json_tag,taxtypemul,risktype", new QFilter[]{new QFilter("preset", "=", "1")});
        Map<Long, Set<Long>> elementTaxTypeIdSetMap = new HashMap<Long, Set<Long>>(16);
        for (DynamicObject riskObject : riskObjects) {
            if (RiskTypeEnum.SAMPLING.getKey().equals(riskObject.getString("risktype"))) {
                continue;
            }
            if (riskObject.getDynamicObjectCollection("taxtypemul").size() == 1) {
                Long taxTypeId = riskObject.getDynamicObjectCollection("taxtypemul").get(0).getLong("fbasedataid.id");
                if (RiskTypeEnum.NUMBER.getKey().equals(riskObject.getString("risktype"))) {
                    setElementTaxTypeIdSetMap(elementTaxTypeIdSetMap, riskObject.getLong("element.id"), Collections.singleton(taxTypeId));
                } else if (RiskTypeEnum.VERIFY.getKey().equals(riskObject.getString("risktype"))) {
                    List<FilterElement> filterElements = riskObject.getDynamicObjectCollection("entryentity1").stream()
                            .flatMap(p -> SerializationUtils.fromJsonStringToList(p.getString("json_tag"), FilterElement.class).stream())
                            .collect(Collectors.toList());
                    // 获取筛选项中包含的元素id
                    Set<Long> elementIdSet = ElementUtil.getFilterElementContainsElementId(filterElements);
                    for (Long elementId : elementIdSet) {
                        setElementTaxTypeIdSetMap(elementTaxTypeIdSetMap, elementId, Collections.singleton(taxTypeId));
                    }
                }
            }
        }
        return elementTaxTypeIdSetMap;
    }

    /**
     * Example: A's formula uses B (bottom) and C, and C's formula uses D (bottom). With A mapped
     * to {t1}, both B and D get t1. If D is also reached with t2, it holds {t1, t2} and is skipped
     * at the update step. Descent stops at bottom elements and at codes that are not among the
     * preset elements.
     */
    private void recurseParseElementFormula(Map<Long, Set<Long>> bottomElementTaxTypeIdSetMap, Map<String, DynamicObject> elementWithNumberKeyMap, String formula, Set<Long> taxTypeIds) {
        List<ElementDependencyElementDo> elementDependencyElements = ElementUtil.parseElementDependencyElement(formula, elementWithNumberKeyMap);
        for (ElementDependencyElementDo elementDependencyElement : elementDependencyElements) {
            DynamicObject element = elementWithNumberKeyMap.get(elementDependencyElement.getElementCode());
            if (element == null) {
                continue;
            }
            if (element.getBoolean("bottom")) {
                setElementTaxTypeIdSetMap(bottomElementTaxTypeIdSetMap, elementDependencyElement.getElementId(), taxTypeIds);
                continue;
            }
            recurseParseElementFormula(bottomElementTaxTypeIdSetMap, elementWithNumberKeyMap, element.getString("formula"), taxTypeIds);
        }
    }

    /**
     * Each element gets its own HashSet, and the given ids are copied into it, so the immutable
     * singletons passed in are never modified or stored.
     */
    private void setElementTaxTypeIdSetMap(Map<Long, Set<Long>> elementTaxTypeIdSetMap, Long elementId, Set<Long> taxTypeId) {
        Set<Long> taxTypeIds = elementTaxTypeIdSetMap.getOrDefault(elementId, new HashSet<Long>());
        // Only a newly created, still empty set has to be put into the map; an existing set is
        // updated in place.
        if (taxTypeIds.isEmpty()) {
            elementTaxTypeIdSetMap.put(elementId, taxTypeIds);
        }
        taxTypeIds.addAll(taxTypeId);
    }
}
