// Stand-in of the platform: a sub page reloads with new parameters.
package kd.bos.newdevportal.designer;

import java.util.Map;

import kd.bos.form.IFormView;

public class DesignerTabReLoadEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> params;
    private boolean force;

    public DesignerTabReLoadEvent(Object source, IFormView view, Map<String, Object> params) {
        super(source, view);
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
