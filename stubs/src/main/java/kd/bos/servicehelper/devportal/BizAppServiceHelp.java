// Stand-in of the platform: apps (t_meta_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {
    /** Null when no app has that number. */
    public static String getAppIdByAppNumber(String number) {
        return DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fnumber = ?",
                new Object[]{number}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
