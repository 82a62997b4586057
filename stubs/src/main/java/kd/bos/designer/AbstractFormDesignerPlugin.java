// Stand-in of the platform: the base of designer page plug-ins; does the platform's part of
// property editing.
package kd.bos.designer;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyButtonClickListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public abstract class AbstractFormDesignerPlugin extends AbstractFormPlugin implements PropertyButtonClickListener {
    private static final String PROPERTY_EDIT = "propertyEdit";
    private static final String EDITING_PROPERTY = "designer.editingproperty";

    private static final String PREVIEW_LANG = "designer.previewlang";

    /**
     * The key of the page's designer control.
     */
    protected String getDesignerKey() {
        FormDesigner designer = ((FormView) getView()).findControl(FormDesigner.class);
        return designer == null ? null : designer.getKey();
    }

    /**
     * The language the designer previews controls in.
     */
    protected void switchPreviewLang(String lang) {
        getPageCache().put(PREVIEW_LANG, lang);
        getView().getService(IClientViewProxy.class).invokeControlMethod(getDesignerKey(), "setPreviewLang", lang);
    }

    protected String getPreviewLang() {
        String lang = getPageCache().get(PREVIEW_LANG);
        return lang == null ? RequestContext.get().getLang().toString() : lang;
    }

    @Override
    public void registerListener(EventObject e) {
        FormDesigner designer = getView().getControl(getDesignerKey());
        designer.addPropertyButtonClickListener(this);
    }

    /**
     * Opens the property's editor form (its id is the editor's formId in the event's params) with
     * the event's params; its returned value comes back through closedCallBack.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void click(PropertyEvent e) {
        Map<String, Object> editor = (Map<String, Object>) e.getParam().get("editor");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(editor == null ? null : (String) editor.get("formId"));
        showParameter.getCustomParams().putAll(e.getParam());
        showParameter.setCustomParam("itemId", e.getItemId());
        showParameter.setCustomParam("propertyName", e.getPropertName());
        showParameter.setCustomParam("metaType", e.getMetaType());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, PROPERTY_EDIT));
        beforeShowPropertyEdit(e, showParameter);

        Map<String, Object> editing = new HashMap<>(3);
        editing.put("itemId", e.getItemId());
        editing.put("propertyName", e.getPropertName());
        editing.put("metaType", e.getMetaType());
        getPageCache().put(EDITING_PROPERTY, SerializationUtils.toJsonString(editing));
        getView().showForm(showParameter);
    }

    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
    }

    @Override
    public void afterSetProperty(PropertyEvent e) {
    }

    /**
     * A property editor's value goes to the designer control on the client, for the property
     * being edited.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        Object value = e.getReturnData();
        if (!PROPERTY_EDIT.equals(e.getActionId()) || value == null
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        String editing = getPageCache().get(EDITING_PROPERTY);
        if (editing != null) {
            data.putAll(SerializationUtils.fromJsonString(editing, Map.class));
        }
        data.put("value", value);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getDesignerKey(), "setPropertyValue", data);
    }
}
