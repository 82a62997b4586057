// Stand-in of the platform: shapes dropped name-combine fields, a field type the stand-in does
// not hold, so it leaves every element as dropped.
package kd.bos.ext.form.control.events;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CreateUIElemntEvent;
import kd.bos.form.control.events.CreateUIElemntListener;

public class NameCombineCreateUIElemntListener implements CreateUIElemntListener {
    public NameCombineCreateUIElemntListener(IFormView view) {
    }

    @Override
    public void createUIElemnt(CreateUIElemntEvent e) {
    }
}
