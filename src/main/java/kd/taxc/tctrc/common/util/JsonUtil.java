/*
 * Adds parsing of JSON into a given class to the inherited toJson, and both go through
 * SerializationUtils.
 */
package kd.taxc.tctrc.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON工具
 */
public class JsonUtil extends kd.taxc.bdtaxr.common.util.json.JsonUtil {

    public static <T> T fromJson(String json, Class<T> type) {
        return SerializationUtils.fromJsonString(json, type);
    }
}
