/*
 * Serializes any object to a JSON string through the platform's SerializationUtils.
 */
package kd.taxc.bdtaxr.common.util.json;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON工具
 */
public class JsonUtil {

    public static String toJson(Object obj) {
        return SerializationUtils.toJsonString(obj);
    }
}
