// Stand-in of the platform: reads apps (t_meta_bizapp).
package kd.bos.metadata.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppReader {
    /** Null when no app has that id. */
    public static String getAppNumberById(String id) {
        return DB.query(DBRoute.meta, "select fnumber from t_meta_bizapp where fid = ?",
                new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
