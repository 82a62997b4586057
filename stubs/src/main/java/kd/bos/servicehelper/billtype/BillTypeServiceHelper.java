// Stand-in of the platform: bill types (t_bas_billtype).
package kd.bos.servicehelper.billtype;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BillTypeServiceHelper {
    /** Bill types of the old form id now point to the new one. */
    public static void updateBillTypeFormId(String newFormId, String oldFormId) {
        DB.execute(DBRoute.meta, "update t_bas_billtype set fbillformid = ? where fbillformid = ?",
                new Object[]{newFormId, oldFormId});
    }
}
