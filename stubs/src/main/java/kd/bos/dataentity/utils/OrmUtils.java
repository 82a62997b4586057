// Stand-in of the platform: entity type lookup.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    public static DynamicObjectType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getName());
    }
}
