// Stand-in of the platform: a shown form: its show parameter, page cache, data model and controls
// last for the page; its plug-ins are made anew for each request.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final List<String> pluginClasses = new ArrayList<>();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> cache = new HashMap<>();
    private final FormController controller = new FormController(this);
    private FormViewPluginProxy pluginProxy;
    private long request = -1;
    private Object returnData;
    private boolean closed;

    /**
     * Builds the view from the form's view resource: {"plugins": [class names], "controls":
     * {key: control type}}; null gives a bare view.
     */
    @SuppressWarnings("unchecked")
    public FormView(FormShowParameter showParameter, Map<String, Object> resource) {
        this.showParameter = showParameter;
        if (resource == null) {
            return;
        }
        pluginClasses.addAll((List<String>) resource.get("plugins"));
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) resource.get("controls")).entrySet()) {
            try {
                Control control = (Control) Class.forName("kd.bos.form.control." + entry.getValue()).newInstance();
                control.setKey(entry.getKey().toLowerCase());
                control.setView(this);
                controls.put(entry.getKey(), control);
            } catch (ReflectiveOperationException e) {
                throw new KDException("Unknown control type " + entry.getValue());
            }
        }
    }

    /**
     * The plug-ins of this request: new instances get setView, initialize and registerListener
     * the first time the view is used in a request.
     */
    public FormViewPluginProxy getPluginProxy() {
        long now = SessionManager.getCurrent().getRequest();
        if (pluginProxy == null || request != now) {
            request = now;
            for (Control control : controls.values()) {
                control.clearListeners();
            }
            List<IFormPlugin> plugins = new ArrayList<>();
            for (String className : pluginClasses) {
                plugins.add(newPlugin(className));
            }
            pluginProxy = new FormViewPluginProxy(plugins);
            for (IFormPlugin plugin : plugins) {
                plugin.setView(this);
            }
            for (IFormPlugin plugin : plugins) {
                plugin.initialize();
            }
            for (IFormPlugin plugin : plugins) {
                plugin.registerListener(new EventObject(this));
            }
        }
        return pluginProxy;
    }

    private static IFormPlugin newPlugin(String className) {
        try {
            return (IFormPlugin) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create plug-in " + className);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    void clearModel() {
        values.clear();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        getPluginProxy();
        return (T) controls.get(key);
    }

    /**
     * The first control of that type, for the platform's helpers.
     */
    public <T extends Control> T findControl(Class<T> type) {
        for (Control control : controls.values()) {
            if (type.isInstance(control)) {
                return type.cast(control);
            }
        }
        return null;
    }

    @Override
    public <T> T getService(Class<T> type) {
        Object service = null;
        if (type == IClientViewProxy.class) {
            service = client;
        } else if (type == IDataModel.class) {
            service = model;
        } else if (type == FormViewPluginProxy.class) {
            service = getPluginProxy();
        } else if (type == IFormController.class || type == FormController.class) {
            service = controller;
        }
        return type.cast(service);
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getViewNoPlugin(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        send("setVisible", "visible", visible, "keys", keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        send("setEnable", "enable", enable, "keys", keys);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.setParentPageId(getPageId());
        SessionManager.getCurrent().showForm(parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        send("returnDataToParent", "data", data);
    }

    /**
     * Fires beforeClosed; when data was returned, the opener's plug-in named by the close callback
     * then gets closedCallBack.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        for (IFormPlugin plugin : getPluginProxy().getPlugIns()) {
            plugin.beforeClosed(new BeforeClosedEvent(this));
        }
        closed = true;
        send("close");
        FormView parent = (FormView) getParentView();
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null && returnData != null) {
            parent.fireClosedCallBack(callBack, returnData);
        }
    }

    private void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        boolean heard = false;
        for (IFormPlugin plugin : getPluginProxy().getPlugIns()) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(e);
                heard = true;
            }
        }
        if (!heard) {
            // A plug-in that the page does not hold, such as a helper plug-in that opened the form.
            IFormPlugin plugin = newPlugin(callBack.getClassName());
            plugin.setView(this);
            plugin.closedCallBack(e);
        }
    }

    @Override
    public void showMessage(String message) {
        send("showMessage", "message", message);
    }

    @Override
    public void showTipNotification(String message) {
        send("showTipNotification", "message", message);
    }

    @Override
    public void showErrorNotification(String message) {
        send("showErrorNotification", "message", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        send("showSuccessNotification", "message", message);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        send("executeClientCommand", "command", command, "args", args);
    }

    @Override
    public void addClientCallBack(String name) {
        send("addClientCallBack", "name", name);
    }

    /**
     * The sub view's actions are queued for the client already.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * The show parameter object lasts for the page, so it is cached as it is.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    private void send(String action, Object... data) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put((String) data[i], data[i + 1]);
        }
        SessionManager.getCurrent().addAction(getPageId(), action, map);
    }

    private final IClientViewProxy client = new IClientViewProxy() {
        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            send("invokeControlMethod", "key", key, "method", methodName, "args", args);
            // Besides queuing the action, this stub hands the call to a FormDesigner control on
            // the server, as if the client had answered. The platform's client proxy only queues
            // the call for the client.
            Control control = controls.get(key);
            if (control instanceof FormDesigner) {
                ((FormDesigner) control).onClientMethod(methodName, args);
            }
        }

        @Override
        public void addAction(String actionName, Object param) {
            send("addAction", "name", actionName, "param", param);
        }
    };

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void put(Map<String, String> map) {
            cache.putAll(map);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public void batchRemove(List<String> keys) {
            for (String key : keys) {
                cache.remove(key);
            }
        }

        @Override
        public Map<String, String> getAll() {
            return new HashMap<>(cache);
        }

        @Override
        public void saveChanges() {
        }
    };

    private final IDataModel model = new IDataModel() {
        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        // This stub only stores the value and queues a setValue action. The platform's data model
        // also raises propertyChanged on the view's plug-ins when a value is set, and this stub
        // never does.
        @Override
        public void setValue(String key, Object value) {
            values.put(key, value);
            send("setValue", "key", key, "value", value);
        }
    };
}
