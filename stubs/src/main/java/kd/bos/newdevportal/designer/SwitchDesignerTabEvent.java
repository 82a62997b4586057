// Stand-in of the platform: the designer is about to show another tab.
package kd.bos.newdevportal.designer;

import kd.bos.form.IFormView;

public class SwitchDesignerTabEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;

    public SwitchDesignerTabEvent(Object source, IFormView view) {
        super(source, view);
    }
}
