// Stand-in of the platform: page permissions (t_perm_userperm).
package kd.bos.devportal.common.util;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppUtils {
    /** Whether the current user holds that permission item on the form. */
    public static boolean checkPagePermission(String formId, String permItemId) {
        return DB.query(DBRoute.meta, "select 1 from t_perm_userperm where fuserid = ? and fformid = ? and fpermitemid = ?",
                new Object[]{RequestContext.get().getUserId(), formId, permItemId}, rs -> rs.next());
    }
}
