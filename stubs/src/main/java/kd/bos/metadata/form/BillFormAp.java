// Stand-in of the platform: the root item of a bill or base form layout.
package kd.bos.metadata.form;

import java.util.Map;

public class BillFormAp extends ControlAp<BillFormAp> {
    private final FormMetadata listMeta;
    private final FormMetadata mobMeta;

    public BillFormAp(Map<String, Object> props) {
        super(props);
        listMeta = meta("ListMeta");
        mobMeta = meta("MobMeta");
    }

    @SuppressWarnings("unchecked")
    private FormMetadata meta(String name) {
        Object value = props.get(name);
        return value instanceof Map ? new FormMetadata((Map<String, Object>) value) : null;
    }

    /** The list layout, or null. */
    public FormMetadata getListMeta() {
        return listMeta;
    }

    /** The mobile layout, or null. */
    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        if (listMeta != null) {
            map.put("ListMeta", listMeta.toMap());
        }
        if (mobMeta != null) {
            map.put("MobMeta", mobMeta.toMap());
        }
        return map;
    }
}
