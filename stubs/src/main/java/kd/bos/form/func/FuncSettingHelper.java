// Stand-in of the platform: opens the function picker; the picked function text comes back
// through the close callback.
package kd.bos.form.func;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static final String FORM_ID = "bos_funcsetting";

    public static void show(FunctionTypes functionTypes, List<Map<String, Object>> entityItems, TreeNode fieldTree,
            Object vars, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.setCustomParam("functiontypes", FunctionTypes.serializeToXML(functionTypes));
        showParameter.setCustomParam("entityItems", entityItems);
        showParameter.setCustomParam("fieldTree", SerializationUtils.toJsonString(fieldTree));
        showParameter.setCustomParam("vars", vars);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
