// Stand-in of the platform: opens the designer of a page type on a design id.
package kd.bos.newdevportal.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class GotoDesignerUtils {
    public static void gotoDesigner(String pageType, IFormView view, String id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_" + pageType + "designer");
        parameter.setCustomParam("id", id);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }
}
