// Stand-in of the platform: the designer closes its sub pages.
package kd.bos.newdevportal.designer;

import kd.bos.form.IFormView;

public class DesignerTabCloseEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;
    private final boolean force;

    public DesignerTabCloseEvent(Object source, IFormView view, boolean force) {
        super(source, view);
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }
}
