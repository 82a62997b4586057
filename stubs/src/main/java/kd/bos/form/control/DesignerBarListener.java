// Stand-in of the platform: hears the designer bar.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerBarEvent;

public interface DesignerBarListener {
    void beforeDesignerBarClick(DesignerBarEvent e);

    void designerBarClick(DesignerBarEvent e);

    void designerTypeChange(DesignerBarEvent e);
}
