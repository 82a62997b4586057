// Stand-in of the platform: runs SQL with JDBC on the stand-in's H2 database.
package kd.bos.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The DBRoute argument is ignored here, so every route reaches the one H2 connection to kd.db.url,
 * unlike the platform, where the route picks the database.
 */
public class DB {
    private static Connection conn;
    private static String connUrl;

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) params, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.sql.toString(), builder.params.toArray(), handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /** Runs an update; gives the update count. */
    public static synchronized int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static long genGlobalLongId() {
        return query(DBRoute.meta, "select next value for seq_global_id", new Object[0], rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    /** Values (or SqlParameter values) are bound by position. */
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof SqlParameter ? ((SqlParameter) v).getValue() : v);
        }
        return ps;
    }

    /** One shared connection to kd.db.url; a new database gets platform.sql. */
    private static Connection connection() throws SQLException {
        String url = System.getProperty("kd.db.url", "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1");
        if (conn == null || conn.isClosed() || !url.equals(connUrl)) {
            if (conn != null) {
                conn.close();
            }
            conn = DriverManager.getConnection(url);
            connUrl = url;
            try (ResultSet rs = conn.getMetaData().getTables(null, null, "T_META_FORMDESIGN", null)) {
                if (!rs.next()) {
                    runSchema();
                }
            }
        }
        return conn;
    }

    /** Runs /platform.sql: statements end with ';' at a line end; '--' lines are skipped. */
    private static void runSchema() throws SQLException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                DB.class.getResourceAsStream("/platform.sql"), StandardCharsets.UTF_8));
                Statement st = conn.createStatement()) {
            StringBuilder sb = new StringBuilder();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                String t = line.trim();
                if (t.startsWith("--")) {
                    continue;
                }
                if (t.endsWith(";")) {
                    st.execute(sb.append(line, 0, line.lastIndexOf(';')).toString());
                    sb.setLength(0);
                } else {
                    sb.append(line).append('\n');
                }
            }
            if (sb.toString().trim().length() > 0) {
                st.execute(sb.toString());
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
