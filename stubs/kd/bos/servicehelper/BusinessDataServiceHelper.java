// Stand-in for the host platform's data loading: loads every field and entry of the entity.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityMetadataCache.getDataEntityType(entityName).load(filters);
    }
}
