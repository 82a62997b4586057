// Stand-in of the platform: hears elements dropped on a designer.
package kd.bos.form.control.events;

public interface CreateUIElemntListener {
    void createUIElemnt(CreateUIElemntEvent e);
}
