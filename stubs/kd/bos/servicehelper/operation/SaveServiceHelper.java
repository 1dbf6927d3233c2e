// Stand-in for the host platform's save service: writes the header and entry fields back.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.getDataEntityType().save(dataEntity);
        }
    }
}
