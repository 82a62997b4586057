// Stand-in of the platform: shapes dropped exchange rate groups, a field type the stand-in does
// not hold, so it leaves every element as dropped.
package kd.bos.designer;

import kd.bos.form.control.events.CreateUIElemntEvent;
import kd.bos.form.control.events.CreateUIElemntListener;

public class ExchangeRateGroupCreateUIElemntListener implements CreateUIElemntListener {
    @Override
    public void createUIElemnt(CreateUIElemntEvent e) {
    }
}
