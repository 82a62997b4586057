// Stand-in of the platform: queries rows of an entity (a table).
package kd.bos.servicehelper;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** {@code select <fields> from <entity> where <property> = ? [and ...]}; null when none. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("select ").append(selectFields).append(" from ").append(entity);
        Object[] params = new Object[filters == null ? 0 : filters.length];
        for (int i = 0; i < params.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(filters[i].getProperty()).append(" = ?");
            params[i] = filters[i].getValue();
        }
        return DB.query(DBRoute.meta, sql.toString(), params, QueryServiceHelper::first);
    }

    /** The first row, or null when there is none. */
    static DynamicObject first(ResultSet rs) throws SQLException {
        if (!rs.next()) {
            return null;
        }
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            row.put(md.getColumnLabel(i), v instanceof Clob ? rs.getString(i) : v);
        }
        return new DynamicObject(row);
    }
}
