// Stand-in of the platform: the grid of an entry in a form layout.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    public EntryAp(Map<String, Object> props) {
        super(props);
    }

    /** The entity item id of the entry. */
    public String getEntryId() {
        return (String) props.get("EntryId");
    }
}
