// Stand-in of the platform: a property of a designer item was clicked or set.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class PropertyEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemId;
    private final String propertName;
    private final String metaType;
    private final Map<String, Object> param;

    public PropertyEvent(Object source, String itemId, String propertName, String metaType, Map<String, Object> param) {
        super(source);
        this.itemId = itemId;
        this.propertName = propertName;
        this.metaType = metaType;
        this.param = param;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPropertName() {
        return propertName;
    }

    public String getMetaType() {
        return metaType;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
