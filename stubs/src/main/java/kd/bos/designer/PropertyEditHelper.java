// Stand-in of the platform: what a property editor reads of the designer page that opened it.
package kd.bos.designer;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.mvc.form.FormView;

public class PropertyEditHelper {
    /**
     * The designer page that opened the editor, or null.
     */
    public IFormView getDesignFormView(IFormView view) {
        IFormView parent = view.getParentView();
        return parent instanceof FormView && ((FormView) parent).findControl(FormDesigner.class) != null ? parent : null;
    }

    /**
     * The items of the entity the designer edits.
     */
    public List<Map<String, Object>> getEntityMeta(IFormView view) {
        Map<String, Object> meta = getDesignData(view, "formmeta", "entitymeta");
        return meta == null ? null : getItems(meta);
    }

    /**
     * The items of the layout the designer shows.
     */
    public List<Map<String, Object>> getFormMeta(IFormView view) {
        IFormView designView = getDesignFormView(view);
        if (designView == null) {
            return null;
        }
        String tab = ((FormView) designView).findControl(FormDesigner.class).getDesignerId();
        Map<String, Object> meta = getDesignData(view, tab, "formmeta");
        return meta == null ? null : getItems(meta);
    }

    public String getItemId(IFormView view) {
        return (String) view.getFormShowParameter().getCustomParam("itemId");
    }

    /**
     * The editor of the property an event names, as the client sent it; null when it sent none.
     */
    @SuppressWarnings("unchecked")
    public static Property getPropertyFromEvent(IFormView view, PropertyEvent e) {
        Map<String, Object> editor = (Map<String, Object>) e.getParam().get("editor");
        return editor == null ? null : new Property(e.getPropertName(), editor);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getDesignData(IFormView view, String tab, String part) {
        IFormView designView = getDesignFormView(view);
        if (designView == null) {
            return null;
        }
        Map<String, Object> content = ((FormView) designView).findControl(FormDesigner.class).getContent();
        Object tabData = content == null ? null : content.get(tab);
        if (!(tabData instanceof Map)) {
            return null;
        }
        Object data = ((Map<String, Object>) tabData).get(part);
        return data instanceof Map ? (Map<String, Object>) data : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getItems(Map<String, Object> meta) {
        return (List<Map<String, Object>>) meta.get("Items");
    }
}
