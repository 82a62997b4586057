// Stand-in of the platform: loads one row of an entity (a table) by id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BusinessDataServiceHelper {
    /** Null when no row has that id. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DB.query(DBRoute.meta, "select * from " + entity + " where id = ?", new Object[]{pk},
                QueryServiceHelper::first);
    }
}
