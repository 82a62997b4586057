// Stand-in of the platform: a button.
package kd.bos.form.control;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    /**
     * The client's click.
     */
    public void click() {
        for (ClickListener listener : getListeners(ClickListener.class)) {
            listener.click(new EventObject(this));
        }
    }
}
