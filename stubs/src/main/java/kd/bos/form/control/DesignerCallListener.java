// Stand-in of the platform: hears the designer's calls.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerCallEvent;

public interface DesignerCallListener {
    void doCall(DesignerCallEvent e);
}
