// Stand-in of the platform: hears property clicks and property sets on a designer.
package kd.bos.form.control.events;

public interface PropertyButtonClickListener {
    void click(PropertyEvent e);

    void afterSetProperty(PropertyEvent e);
}
