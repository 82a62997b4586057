// Stand-in of the platform: an entity's runtime metadata, built from its design items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadata {
    private final List<Map<String, Object>> items;

    public EntityMetadata(List<Map<String, Object>> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    /**
     * The fields, each {"key", "name"}: a header field by its Key, a field of an entry as
     * "entrykey.fieldkey". The first item is the root; other items whose type ends in Entity are entries.
     */
    public List<Map<String, Object>> getFields() {
        Map<Object, String> prefixes = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            if (i == 0 || String.valueOf(item.get("_Type_")).endsWith("Entity")) {
                prefixes.put(item.get("Id"), i == 0 ? "" : item.get("Key") + ".");
            }
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (item.get("Key") != null && !prefixes.containsKey(item.get("Id"))) {
                Map<String, Object> field = new LinkedHashMap<>();
                String prefix = prefixes.get(item.get("ParentId"));
                field.put("key", (prefix == null ? "" : prefix) + item.get("Key"));
                field.put("name", item.get("Name"));
                fields.add(field);
            }
        }
        return fields;
    }
}
