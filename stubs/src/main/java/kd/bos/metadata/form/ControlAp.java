// Stand-in of the platform: an item of a form layout, keeping its whole property map.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlAp<T> {
    protected final Map<String, Object> props;

    public ControlAp(Map<String, Object> props) {
        this.props = new LinkedHashMap<>(props);
    }

    public String getId() {
        return (String) props.get("Id");
    }

    public String getKey() {
        return (String) props.get("Key");
    }

    /** The item as a map again (what it was read from). */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(props);
    }
}
