// Stand-in of the platform: a click on the designer bar.
package kd.bos.form.control.events;

import java.util.HashMap;
import java.util.Map;

public class DesignerBarEvent {
    private DesignerBarAction actionId;
    private String barItemKey;
    private Map<String, Object> param = new HashMap<>();

    public DesignerBarAction getActionId() {
        return actionId;
    }

    public void setActionId(DesignerBarAction actionId) {
        this.actionId = actionId;
    }

    public String getBarItemKey() {
        return barItemKey;
    }

    public void setBarItemKey(String barItemKey) {
        this.barItemKey = barItemKey;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
