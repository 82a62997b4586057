// Stand-in of the platform: the form designer control; it holds the content the client holds.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.CreateUIElemntEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.form.control.events.PropertyButtonClickListener;
import kd.bos.form.control.events.PropertyEvent;

public class FormDesigner extends Control {
    private String content;
    private String designerId = "formmeta";

    /**
     * The content as the client holds it now, read anew on each call as the client sends it.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContent() {
        return content == null ? null : SerializationUtils.fromJsonString(content, Map.class);
    }

    /**
     * Which of the opened tabs the client shows.
     */
    public String getDesignerId() {
        return designerId;
    }

    public void open(String modelType, Map<String, Object> data) {
        getClient().invokeControlMethod(key, "open", modelType, data);
    }

    public void showErrors(List<Map<String, Object>> errors) {
        getClient().invokeControlMethod(key, "showErrors", errors);
    }

    public void resetSideBar(String[] items) {
        getClient().invokeControlMethod(key, "resetSideBar", (Object) items);
    }

    public void addPropertyButtonClickListener(PropertyButtonClickListener listener) {
        addListener(PropertyButtonClickListener.class, listener);
    }

    public void addCreateUIElemntListener(CreateUIElemntListener listener) {
        addListener(CreateUIElemntListener.class, listener);
    }

    /**
     * What the client does with a method the page invokes on it: an open replaces the tabs it
     * names, a designer switch changes the tab shown, refreshed entity data replaces the form
     * tab's entity and the named tab's field tree.
     */
    @SuppressWarnings("unchecked")
    public void onClientMethod(String methodName, Object[] args) {
        Map<String, Object> data = content == null ? new HashMap<>() : getContent();
        if ("open".equals(methodName) && args.length == 3) {
            for (Map<String, Object> tab : (List<Map<String, Object>>) args[2]) {
                data.put((String) tab.get("id"), tab.get("data"));
            }
        } else if ("open".equals(methodName)) {
            data.put("formmeta", args[1]);
        } else if ("refreshEntityData".equals(methodName)) {
            Map<String, Object> refreshed = (Map<String, Object>) args[0];
            Object form = data.get("formmeta");
            Object tab = data.get(refreshed.get("designerType"));
            if (form instanceof Map) {
                ((Map<String, Object>) form).put("entitymeta", refreshed.get("entitymeta"));
            }
            if (tab instanceof Map) {
                ((Map<String, Object>) tab).put("entitytree", refreshed.get("entitytree"));
            }
        } else if ("setProformdesignerDesignerId".equals(methodName)) {
            designerId = (String) args[0];
            return;
        } else {
            return;
        }
        content = SerializationUtils.toJsonString(data);
    }

    /**
     * The client's content after the user's edits: the patch's objects merge into the content,
     * its other values replace, a null removes.
     */
    public void patchContent(Map<String, Object> patch) {
        Map<String, Object> data = content == null ? new HashMap<>() : getContent();
        merge(data, patch);
        content = SerializationUtils.toJsonString(data);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> patch) {
        for (Map.Entry<String, Object> entry : patch.entrySet()) {
            Object old = target.get(entry.getKey());
            if (entry.getValue() == null) {
                target.remove(entry.getKey());
            } else if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The client's click on a property's button.
     */
    public void propertyClick(PropertyEvent e) {
        for (PropertyButtonClickListener listener : getListeners(PropertyButtonClickListener.class)) {
            listener.click(e);
        }
    }

    /**
     * The client set a property.
     */
    public void propertySet(PropertyEvent e) {
        for (PropertyButtonClickListener listener : getListeners(PropertyButtonClickListener.class)) {
            listener.afterSetProperty(e);
        }
    }

    /**
     * An element dropped on the designer: the listeners shape what is created, which goes to the
     * client.
     */
    public void drop(Map<String, Object> element) {
        CreateUIElemntEvent e = new CreateUIElemntEvent(this, element);
        for (CreateUIElemntListener listener : getListeners(CreateUIElemntListener.class)) {
            listener.createUIElemnt(e);
        }
        getClient().invokeControlMethod(key, "createUIElement", e.getElements());
    }
}
