// Stand-in of the platform: a shortcut key pressed on the designer.
package kd.bos.form.control.events;

public class KeyPressArgs {
    private final boolean ctrlKey;
    private final int keyCode;

    public KeyPressArgs(boolean ctrlKey, int keyCode) {
        this.ctrlKey = ctrlKey;
        this.keyCode = keyCode;
    }

    public boolean isCtrlKey() {
        return ctrlKey;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
