// Stand-in of the platform: a call the designer on the client makes.
package kd.bos.form.control.events;

import java.util.EventObject;

public class DesignerCallEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object param;

    public DesignerCallEvent(Object source, String actionId, Object param) {
        super(source);
        this.actionId = actionId;
        this.param = param;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getParam() {
        return param;
    }
}
