// Stand-in of the platform: what a list of a bill form is shown with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public void setBillFormId(String billFormId) {
        setCustomParam("billFormId", billFormId);
    }
}
