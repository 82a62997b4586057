/*
 * Gives each test its own session and in-memory H2 database, seeds the database through DB, then
 * feeds script lines to Example and turns what it prints back into client actions, which of
 * filters by their "action" entry. fresh has to come before sql and run, because DB keeps one
 * connection and opens a new database only when kd.db.url changes.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.SessionManager;

/**
 * Runs script lines through the example on a new session and database, and gives the client
 * actions they sent.
 */
public class Scripts {
    public static void fresh() {
        // A random UUID makes a URL that DB has not seen, so its next call opens an empty database
        // and loads platform.sql into it. DB_CLOSE_DELAY=-1 keeps that database alive between
        // connections.
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        SessionManager.newSession();
    }

    public static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.meta, statement, new Object[0]);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new Example(Paths.get("."), new PrintStream(bytes, true, "UTF-8")).run(Arrays.asList(lines));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        List<Map<String, Object>> actions = new ArrayList<>();
        // Each printed line is read as one JSON object, and blank lines are skipped. Any other
        // line that is not JSON throws IllegalArgumentException.
        for (String line : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty()) {
                actions.add(SerializationUtils.fromJsonString(line, Map.class));
            }
        }
        return actions;
    }

    /**
     * The actions of one kind, e.g. "showTipNotification".
     */
    public static List<Map<String, Object>> of(List<Map<String, Object>> actions, String action) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : actions) {
            if (action.equals(a.get("action"))) {
                found.add(a);
            }
        }
        return found;
    }
}
