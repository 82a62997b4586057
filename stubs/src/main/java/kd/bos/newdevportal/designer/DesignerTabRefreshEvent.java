// Stand-in of the platform: a sub page is shown again.
package kd.bos.newdevportal.designer;

import kd.bos.form.IFormView;

public class DesignerTabRefreshEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;

    public DesignerTabRefreshEvent(Object source, IFormView view) {
        super(source, view);
    }
}
