// Stand-in of the platform: creates a view's data and fires the data events on its plug-ins.
package kd.bos.mvc.form;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public class FormController implements IFormController {
    /** The platform's designer page, which showDesigner opens. */
    public static final String DESIGNER_FORM_ID = "bos_proformdesigner";

    private final FormView view;

    public FormController(FormView view) {
        this.view = view;
    }

    @Override
    public void loadData() {
        view.clearModel();
        for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
            plugin.afterCreateNewData(new EventObject(view));
        }
        for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
            plugin.afterBindData(new EventObject(view));
        }
    }

    /**
     * Opens the designer page on a form.
     */
    public void showDesigner(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DESIGNER_FORM_ID);
        parameter.setCustomParam("id", formId);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }
}
