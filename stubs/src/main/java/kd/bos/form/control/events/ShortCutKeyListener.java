// Stand-in of the platform: hears shortcut keys.
package kd.bos.form.control.events;

public interface ShortCutKeyListener {
    void keyDown(KeyPressArgs keys);
}
