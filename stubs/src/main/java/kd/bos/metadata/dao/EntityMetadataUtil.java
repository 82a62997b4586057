// Stand-in of the platform: builds entity metadata from design items.
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataUtil {
    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        return new EntityMetadata(items);
    }
}
