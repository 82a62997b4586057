// Stand-in of the platform: a control of a form; its listeners are those added for this request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    protected void addListener(Class<?> kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    protected <L> List<L> getListeners(Class<L> kind) {
        return new ArrayList<>((List<L>) listeners.getOrDefault(kind, new ArrayList<>()));
    }

    /**
     * A new request starts with no listeners: the new plug-in instances add theirs.
     */
    public void clearListeners() {
        listeners.clear();
    }

    protected IClientViewProxy getClient() {
        return view.getService(IClientViewProxy.class);
    }
}
