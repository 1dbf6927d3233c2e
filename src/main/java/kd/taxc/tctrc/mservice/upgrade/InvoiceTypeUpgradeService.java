/*
 * Rewrites saved invoice-type filters in three TCTRC entities during an upgrade so that they point
 * at invoice-type base data instead of plain numbers. update() first builds lookup maps from
 * bd_invoicetype (number to id, number to name) and tctb_custom_datasource (config id to entity
 * name). It then loads each entity in the static map and passes either its entry rows or its
 * header objects to dealJson. dealJson parses json_tag as an object or an array and hands each map
 * to dealDetailData, which rewrites filterJson only when the map's tableid refers to a datasource
 * whose entity is in ENTITY_NAME. Row errors and missing metadata are collected in one shared
 * StringJoiner and logged together.
 */
package kd.taxc.tctrc.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctrc.common.util.JsonUtil;
import kd.taxc.tctrc.common.util.MetadataUtil;

public class InvoiceTypeUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceTypeUpgradeService.class);
    /**
     * Maps each entity to the entry collection holding json_tag; a blank value means json_tag and
     * text sit on the header itself, which selects the header path in update() and turns on text
     * rewriting.
     */
    private static Map<String, String> map = new HashMap<>();
    //存在这类单据元素数据是json_tag
    private static String[] ENTITY_NAME = {"tdm_invoice_input", "tdm_invoice_output"};

    static {
        // 元素验证分录
        map.put("tctrc_element_verify", "entryentity");
        // 风险抽样分录
        map.put("tctrc_risk_sampling", "entryentity");
        // 结果记录
        map.put("tctrc_result_records", "");
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        StringBuilder message = new StringBuilder(
                ResManager.loadKDString("更新TCTRC发票类型过程", "InvoiceTypeUpgradeService_2", "taxc-tctrc-formplugin"));

        // update() catches and logs its own failures and returns false for them; missing metadata
        // is only logged and still counts as success.
        result.setSuccess(update());

        // The result log holds only the process title; row errors go to LOGGER, not here.
        result.setLog(ResManager.loadKDString(message.toString(), "InvoiceTypeUpgradeService_0", "InvoiceTypeUpgradeService_1"));

        return result;
    }


    private static boolean update() {
        try {
            // Only datasources whose entity name is in this list have their filters rewritten.
            List<String> entries = Arrays.asList(ENTITY_NAME); //替换范围
            // Shared by every step below. Each failure appends a stack trace, and the whole text
            // is logged at once, so a missing-metadata message also carries any earlier errors.
            StringJoiner logJoiner = new StringJoiner("\r\n"); //错误日志
            Boolean isExist = MetaIsExist("bd_invoicetype", logJoiner);
            // Without the invoice-type base data there is nothing to map numbers to, so the
            // upgrade stops here but still reports success.
            if (!isExist) {
                LOGGER.error(logJoiner.toString());
                return true;
            }
            //基础资料：发票类型
            DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype",
                    "id,number,name", null);
            // toMap throws on a duplicate invoice-type number or a null id; the outer catch then
            // ends the whole upgrade with nothing saved and a failed result.
            Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("id")));
            String selectCustomFields = null; //查询自定义取数配置的字段
            isExist = MetaIsExist("tctb_custom_datasource", logJoiner);
            if (!isExist) {
                LOGGER.error(logJoiner.toString());
                return true;
            }
            String allFields = MetadataUtil.getAllFieldString("tctb_custom_datasource");
            // Uses whichever column holds the entity name in the current datasource metadata:
            // formentity when present, otherwise entityname.
            if (allFields.contains("formentity")) {
                selectCustomFields = "id,formentity";
            } else {
                selectCustomFields = "id,entityname";
            }
            // keyFields[0] is always id and keyFields[1] is the entity-name field; these are the
            // key and value of datasourceConfigMap.
            String[] keyFields = selectCustomFields.split(",");
            DynamicObject[] datasourceConfigs = BusinessDataServiceHelper.load(
                    "tctb_custom_datasource", selectCustomFields, null); //自定义数据源取数配置
            // toMap also throws on a null entity name, which the outer catch turns into a failed
            // result.
            Map<String, String> datasourceConfigMap = Arrays.stream(datasourceConfigs).collect(Collectors.toMap(o -> o.getString(keyFields[0]),
                    o -> o.getString(keyFields[1]))); //key:id,value:单据名称
            Map<String, String> invoiceTypeNameMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("number"),
                    o -> o.getString("name")));
            // HashMap iteration gives no fixed order among the entities, and each entity is saved
            // before the next one is loaded.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String selectFields;
                // A non-blank value selects json_tag inside that entry; a blank value selects
                // json_tag and text on the header.
                if (StringUtils.isNotBlank(entry.getValue())) {
                    selectFields = "id," + entry.getValue() + ".json_tag";
                } else {
                    selectFields = "id,json_tag,text";
                }
                isExist = MetaIsExist(entry.getKey(), logJoiner);
                if (!isExist) {
                    // A missing entity is only noted in logJoiner and skipped; it does not fail
                    // the upgrade.
                    continue;
                }
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entry.getKey(), selectFields, null);
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    Arrays.stream(dynamicObjects).forEach(o -> {
                        if (StringUtils.isNotBlank(entry.getValue())) {
                            // Reads the collection named entryentity, which is the value of both
                            // map entries that take this path.
                            DynamicObjectCollection dynamicObjectCollection = o.getDynamicObjectCollection("entryentity");
                            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                                dealData(entries, invoiceTypeMap, datasourceConfigMap, invoiceTypeNameMap, dynamicObjectCollection, logJoiner);
                            }
                        } else {
                            // Header path: true lets dealDetailData rewrite text as well.
                            dealJson(entries, invoiceTypeMap, datasourceConfigMap, invoiceTypeNameMap, o, true, logJoiner);
                        }
                    });
                    // Every loaded object is saved, including those whose json_tag was left
                    // unchanged.
                    SaveServiceHelper.update(dynamicObjects);
                }
            }
            if (logJoiner.length() > 0) {
                LOGGER.error(logJoiner.toString());
            }
            // Row errors and missing entities do not fail the upgrade; only an exception that
            // escapes this block does.
            return true;
        } catch (Exception e) {
            // An exception here skips the remaining entities and fails the result; entities
            // already saved stay saved.
            LOGGER.error("update", e);
            return false;
        }
    }

    /**
     * Runs dealJson on each entry row without text rewriting. dealJson catches its own errors, so
     * one bad row does not stop the rows after it.
     */
    private static void dealData(List<String> entries, Map<String, String> invoiceTypeMap,
                                 Map<String, String> datasourceConfigMap,
                                 Map<String, String> invoiceTypeNameMap,
                                 DynamicObjectCollection dynamicObjectCollection,
                                 StringJoiner logJoiner) {
        try {
            dynamicObjectCollection.stream().forEach(e -> dealJson(entries, invoiceTypeMap, datasourceConfigMap, invoiceTypeNameMap, e, false, logJoiner));

        } catch (Exception e) {
            logJoiner.add("===kd.taxc.tctrc.mservice.upgrade.InvoiceTypeUpgradeService.dealData===error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    /**
     * json_tag is written back only when some map matched, and only after every map has been
     * processed. If an exception occurs, json_tag keeps its old value and the stack trace goes to
     * logJoiner.
     */
    private static void dealJson(List<String> entries, Map<String, String> invoiceTypeMap,
                                 Map<String, String> datasourceConfigMap,
                                 Map<String, String> invoiceTypeNameMap,
                                 DynamicObject dynamicObject,
                                 boolean needDealText,
                                 StringJoiner logJoiner) {
        try {

            String json = dynamicObject.getString("json_tag");
            // Collects invoice-type names across every map of this json_tag, so in the array case
            // text receives all names gathered so far.
            List<String> types = new ArrayList<>();
            if (StringUtils.isNotEmpty(json)) {
                // The AtomicReference lets the lambdas set the flag; once any map matches, it
                // stays true.
                AtomicReference<Boolean> needUpdate = new AtomicReference<>(Boolean.FALSE);
                Object obj = JSON.parse(json);
                if (obj instanceof JSONObject) {
                    Map<String, String> jsonMap = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
                    dealDetailData(entries, invoiceTypeMap, datasourceConfigMap, invoiceTypeNameMap, dynamicObject, needDealText, types, needUpdate, jsonMap);
                    if (needUpdate.get()) {
                        json = JsonUtil.toJson(jsonMap);
                        dynamicObject.set("json_tag", json);
                    }
                } else if (obj instanceof JSONArray) {
                    List<Map<String, String>> jsons = (List<Map<String, String>>) JSONArray.parse(json);
                    jsons.stream().forEach(jsonMap -> {
                        dealDetailData(entries, invoiceTypeMap, datasourceConfigMap, invoiceTypeNameMap, dynamicObject, needDealText, types, needUpdate, jsonMap);
                    });

                    if (needUpdate.get()) {
                        json = JsonUtil.toJson(jsons);
                        dynamicObject.set("json_tag", json);
                    }
                }

            }
        } catch (Exception e) {
            logJoiner.add("====kd.taxc.tctrc.mservice.upgrade.InvoiceTypeUpgradeService.dealJson===error:" + ExceptionUtils.getExceptionStackTraceMessage(e));

        }
    }

    /**
     * Converts one filter map in place. Example: tableid points to a config whose entity is
     * tdm_invoice_input, and one FilterRow has Value entries with numbers 01 and 04. FieldName
     * becomes baseinvoicetype.number, and BaseDataIds gets two maps, each holding a new Base39 Id
     * and the bd_invoicetype id for that number. The two names are added to types.
     */
    private static void dealDetailData(List<String> entries, Map<String, String> invoiceTypeMap, Map<String, String> datasourceConfigMap,
                                       Map<String, String> invoiceTypeNameMap,
                                       DynamicObject dynamicObject,
                                       boolean needDealText,
                                       List<String> types,
                                       AtomicReference<Boolean> needUpdate, Map<String, String> jsonMap) {
        String tableId = jsonMap.get("tableid");  //配置id
        String tableIdval = datasourceConfigMap.get(tableId); //单据编码
        if (null != tableIdval && entries.contains(tableIdval)) {
            // Set as soon as the datasource matches and before any row changes, so filterJson is
            // rewritten even when FilterRow is empty.
            needUpdate.set(Boolean.TRUE);
            String conditionJson = jsonMap.get("filterJson");
            // filterJson must hold a FilterRow list whose rows each carry a Value list; a missing
            // one throws, and dealJson catches and logs it.
            HashMap<String, Object> conditionMap = (HashMap<String, Object>) JsonUtil.fromJson(conditionJson, Map.class);
            List<Map<String, Object>> simpleFilterRows = (List<Map<String, Object>>) conditionMap.get("FilterRow");
            simpleFilterRows.forEach(s -> {
                s.put("FieldName", "baseinvoicetype.number");
                List<Map<String, Object>> baseDataIds = new ArrayList<>();
                List<Map<String, Object>> values = (List<Map<String, Object>>) s.get("Value");
                values.stream().forEach(v -> {
                    Map<String, Object> map = new HashMap<>();
                    // Each converted value gets a fresh id from IDService, so running the upgrade
                    // again produces different Ids.
                    map.put("Id", Base39Coder.toString(IDService.get().genLongId()));
                    map.put("Value", invoiceTypeMap.get(v.get("Value")));
                    types.add(invoiceTypeNameMap.get(v.get("Value")));
                    baseDataIds.add(map);
                });
                s.put("BaseDataIds", baseDataIds);
            });
            conditionMap.put("FilterRow", simpleFilterRows);
            jsonMap.put("filterJson", JsonUtil.toJson(conditionMap));
            if (needDealText) {
                // text must split on single spaces into at least three parts. Part 0 becomes the
                // localized label, part 1 is kept, and part 2 becomes the collected names joined
                // by ';'. For example, 'a = b' becomes '<label> = name1;name2'. Fewer parts throw,
                // and dealJson logs the error.
                String[] text = dynamicObject.getString("text").split(" ");
                text[0] = ResManager.loadKDString("发票类型名称", "InvoiceTypeUpgradeService_3", "taxc-tctrc-formplugin");
                text[2] = String.join(";", types);
                dynamicObject.set("text", StringUtils.join(text, " "));
            }

        }
    }

    /**
     * Treats any exception from loading the entity metadata as "does not exist" and adds its stack
     * trace to logJoiner.
     */
    private static Boolean MetaIsExist(String entityName, StringJoiner logJoiner) {
        try {
            MetadataUtil.getEntityById(entityName);
            return true;
        } catch (Exception e) {
            logJoiner.add("===kd.taxc.tctrc.mservice.upgrade.InvoiceTypeUpgradeService.MetaIsExist==error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
    }
}
