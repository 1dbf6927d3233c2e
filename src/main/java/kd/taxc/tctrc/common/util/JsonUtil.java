package kd.taxc.tctrc.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * JSON工具
 */
public class JsonUtil extends kd.taxc.bdtaxr.common.util.json.JsonUtil {

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
