// Stand-in of the platform: users (t_sec_user) and their themes (t_theme).
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserServiceHelper {
    /** Keys id, number, name; null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        return DB.query(DBRoute.meta, "select fid, fnumber, fname from t_sec_user where fid = ?",
                new Object[]{userId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("id", rs.getLong(1));
                    info.put("number", rs.getString(2));
                    info.put("name", rs.getString(3));
                    return info;
                });
    }

    /** Keys themeId, themeNum as stored; empty when there is no such user. */
    public static Map<String, Object> getUserTheme(Long userId) {
        return DB.query(DBRoute.meta, "select fthemeid, fthemenum from t_sec_user where fid = ?",
                new Object[]{userId}, rs -> {
                    Map<String, Object> theme = new LinkedHashMap<>();
                    if (rs.next()) {
                        theme.put("themeId", rs.getObject(1));
                        theme.put("themeNum", rs.getString(2));
                    }
                    return theme;
                });
    }

    /** Stores the theme number; the theme id is cleared. */
    public static void setUserTheme(Long userId, String themeNum) {
        DB.execute(DBRoute.meta, "update t_sec_user set fthemenum = ?, fthemeid = null where fid = ?",
                new Object[]{themeNum, userId});
    }

    /** Stores the theme id and that theme's number (null when t_theme lacks it). */
    public static void setUserTheme(Long userId, Long themeId) {
        DB.execute(DBRoute.meta, "update t_sec_user set fthemeid = ?,"
                + " fthemenum = (select fnumber from t_theme where fid = ?) where fid = ?",
                new Object[]{themeId, themeId, userId});
    }

    /** The CSS of the theme with that number, or null. */
    public static String getThemeCSS(String themeNum) {
        return DB.query(DBRoute.meta, "select fcss from t_theme where fnumber = ?",
                new Object[]{themeNum}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
