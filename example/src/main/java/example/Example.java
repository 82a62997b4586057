// The start: does the platform's part of hosting the plug-ins. It reads a script of client events,
// one a line, feeds each to the platform's stand-in and prints the client actions each produced,
// one JSON object a line.
package example;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProFormDesigner;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * Holds the folder that file arguments resolve against and the stream that receives each printed
 * action; a script line is a verb, then a space, then the verb's argument text.
 */
public class Example {
    private final Path dir;
    private final PrintStream out;

    public Example(Path dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
    }

    /**
     * The first program argument is the script path; output is UTF-8 with automatic flushing, so
     * each action line appears as soon as it is printed.
     */
    public static void main(String[] args) throws IOException {
        Path script = Paths.get(args[0]);
        new Example(script.toAbsolutePath().getParent(), new PrintStream(System.out, true, "UTF-8"))
                .run(Files.readAllLines(script, StandardCharsets.UTF_8));
    }

    /**
     * Blank lines and lines starting with "#" are skipped. Every other line is a request of its
     * own: it is begun on the current session, handled, and its actions are printed before the
     * next line, so a line that throws does not stop the lines after it.
     */
    public void run(List<String> lines) {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            SessionManager session = SessionManager.getCurrent();
            session.beginRequest();
            try {
                // The verb is the first word and the argument is everything after the first space,
                // trimmed: "call validateFormula \"x\"" gives verb "call" and argument
                // "validateFormula \"x\"".
                handle(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
            } catch (Exception e) {
                // What the platform shows the user when a plug-in throws.
                Throwable cause = e.getCause() != null && e.getMessage() == null ? e.getCause() : e;
                Map<String, Object> error = new HashMap<>();
                // Without a message, the exception's toString is shown instead.
                error.put("message", cause.getMessage() == null ? cause.toString() : cause.getMessage());
                FormView current = session.getCurrentView();
                // With no open view the error is still recorded, with a null page id.
                session.addAction(current == null ? null : current.getPageId(), "showErrMessage", error);
            }
            for (String action : session.takeActions()) {
                out.println(action);
            }
        }
    }

    private void handle(String verb, String rest) throws IOException {
        // args keeps the first word apart from all the rest; four splits into at most four parts,
        // so in "FA1 Name formmeta {\"a\": 1}" the JSON stays whole as the fourth part, space
        // included.
        String[] args = rest.split("\\s+", 2);
        String[] four = rest.split("\\s+", 4);
        // This is null before any form is open; verbs that use it then fail, and run reports the
        // error.
        FormView view = SessionManager.getCurrent().getCurrentView();
        switch (verb) {
            case "sql":
                // The file, resolved against the script's folder, is split at each semicolon that
                // ends a line or the text. So "a;\nb;" runs "a" then "b" on the meta route, while
                // a semicolon inside a line stays part of its statement; empty pieces are skipped.
                for (String sql : read(rest).split(";\\s*(\\r?\\n|$)")) {
                    if (!sql.trim().isEmpty()) {
                        DB.execute(DBRoute.meta, sql, new Object[0]);
                    }
                }
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(args[0]);
                // Each opened form gets a fresh 32-character page id, a random UUID without its
                // dashes.
                parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
                if (args.length > 1) {
                    // Custom parameters are inline JSON when they start with "{"; otherwise they
                    // name a JSON file beside the script.
                    parameter.setCustomParams(json(args[1].startsWith("{") ? args[1] : read(args[1])));
                }
                SessionManager.getCurrent().showForm(parameter);
                break;
            case "click":
                ((Button) view.getControl(args[0])).click();
                break;
            case "set":
                // With no text the field is set to the empty string.
                String text = args.length > 1 ? args[1] : "";
                view.getModel().setValue(args[0], text);
                // The client reports its cursor, now at the end of the typed text.
                FormulaEditHelper.setCursorIndex(view, args[0], text.length());
                break;
            case "node":
                view.getPluginProxy();
                view.findControl(TreeView.class).nodeClick(args[0]);
                break;
            case "bar":
                designer(view).barClick(args[0], args.length > 1 ? args[1] : null);
                break;
            case "bartype":
                designer(view).typeChange(args[0]);
                break;
            case "layoutlist":
                designer(view).openLayoutList();
                break;
            case "key":
                // "ctrl" in any case marks the key as pressed with ctrl; the second word must be
                // an integer key code.
                designer(view).keyDown("ctrl".equalsIgnoreCase(args[0]), Integer.parseInt(args[1]));
                break;
            case "call":
                // The optional argument may be any JSON value, such as a quoted string or an
                // array.
                designer(view).call(args[0], args.length > 1 ? SerializationUtils.fromJsonString(args[1], Object.class) : null);
                break;
            case "prop":
                designer(view).propertyClick(new PropertyEvent(view, four[0], four[1], four[2], json(four[3])));
                break;
            case "propset":
                designer(view).propertySet(new PropertyEvent(view, null, args[0], null, json(args[1])));
                break;
            case "drop":
                designer(view).drop(json(rest));
                break;
            case "content":
                designer(view).patchContent(json(rest));
                break;
            case "custom":
                // Custom, closed, confirm and client callback events go to every plug-in of the
                // view, in the order the proxy gives them.
                for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
                    plugin.customEvent(new CustomEventArgs(view, args[0], args.length > 1 ? args[1] : null));
                }
                break;
            case "return":
                // The data reaches the parent before the view closes.
                view.returnDataToParent(SerializationUtils.fromJsonString(rest, Object.class));
                view.close();
                break;
            case "closed":
                Object data = args.length > 1 ? SerializationUtils.fromJsonString(args[1], Object.class) : null;
                for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
                    plugin.closedCallBack(new ClosedCallBackEvent(view, args[0], data));
                }
                break;
            case "confirm":
                for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
                    // The answer must be the exact name of a MessageBoxResult constant such as Yes
                    // or No; other text throws and becomes an error message.
                    plugin.confirmCallBack(new MessageBoxClosedEvent(view, args[0], MessageBoxResult.valueOf(args[1])));
                }
                break;
            case "clientcallback":
                for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
                    plugin.clientCallBack(new ClientCallBackEvent(view, args[0]));
                }
                break;
            case "close":
                view.close();
                break;
            default:
                throw new IllegalArgumentException("Unknown verb: " + verb);
        }
    }

    private static ProFormDesigner designer(FormView view) {
        view.getPluginProxy();
        return view.findControl(ProFormDesigner.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) {
        return SerializationUtils.fromJsonString(text, Map.class);
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
    }
}
