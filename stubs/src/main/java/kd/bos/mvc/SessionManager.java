// Stand-in of the platform: the user's session: its open views, its values, the requests it
// handles and the client actions they send.
package kd.bos.mvc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;

public class SessionManager {
    private static SessionManager current = new SessionManager();

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> actions = new ArrayList<>();
    private long request;

    public static SessionManager getCurrent() {
        return current;
    }

    /**
     * Starts a new session with no views.
     */
    public static SessionManager newSession() {
        current = new SessionManager();
        return current;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public long getRequest() {
        return request;
    }

    /**
     * A client event begins a request: the views' plug-ins are made anew when next used.
     */
    public void beginRequest() {
        request++;
    }

    public IFormView getView(String pageId) {
        FormView view = (FormView) getViewNoPlugin(pageId);
        if (view != null) {
            view.getPluginProxy();
        }
        return view;
    }

    public IFormView getViewNoPlugin(String pageId) {
        FormView view = pageId == null ? null : views.get(pageId);
        return view == null || view.isClosed() ? null : view;
    }

    /**
     * The page the user is on: the last shown page still open that is not shown inside another.
     */
    public FormView getCurrentView() {
        FormView found = null;
        for (FormView view : views.values()) {
            if (!view.isClosed() && view.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                found = view;
            }
        }
        return found;
    }

    /**
     * Shows a form: builds its view from its view resource, then runs its plug-ins' life cycle.
     */
    @SuppressWarnings("unchecked")
    public FormView showForm(FormShowParameter parameter) {
        String owner = parameter.getParentPageId() == null ? parameter.getPageId() : parameter.getParentPageId();
        addAction(owner, "showForm", parameter.toClientData());
        Map<String, Object> resource = null;
        try (InputStream in = SessionManager.class.getResourceAsStream("/forms/" + parameter.getFormId() + ".json")) {
            if (in != null) {
                resource = SerializationUtils.fromJsonString(new String(readAll(in), StandardCharsets.UTF_8), Map.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        FormView view = new FormView(parameter, resource);
        views.remove(parameter.getPageId());
        views.put(parameter.getPageId(), view);
        view.getPluginProxy();
        view.getService(IFormController.class).loadData();
        return view;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Queues one client action, as JSON taken at the time it is sent.
     */
    public void addAction(String pageId, String action, Map<String, Object> data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pageId", pageId);
        map.put("action", action);
        map.putAll(data);
        actions.add(SerializationUtils.toJsonString(map));
    }

    /**
     * The actions sent since the last call.
     */
    public List<String> takeActions() {
        List<String> taken = new ArrayList<>(actions);
        actions.clear();
        return taken;
    }
}
