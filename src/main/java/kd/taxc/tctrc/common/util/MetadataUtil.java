/*
 * Looks up entity metadata by entity id and lists all of an entity's field names as one
 * comma-separated string.
 */
package kd.taxc.tctrc.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 实体不存在时抛出异常
     */
    public static MainEntityType getEntityById(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    /**
     * 实体的全部字段，逗号分隔
     */
    public static String getAllFieldString(String entityId) {
        // Names follow the iteration order of the map that getAllFields returns, with no space
        // after each comma.
        return String.join(",", getEntityById(entityId).getAllFields().keySet());
    }
}
