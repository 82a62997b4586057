// Stand-in of the platform: reads a stored entity by its key.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.DesignEntityMeta;

public class BusinessDataReader {
    /** Only DesignEntityMeta is known; null when no row has that id. */
    public static Object read(Object pk, DynamicObjectType type, boolean useCache) {
        if (!DesignEntityMeta.class.getName().equals(type.getName())) {
            throw new KDBizException("Unsupported entity type: " + type.getName());
        }
        return DB.query(DBRoute.meta, "select fid, fnumber, fversion from t_meta_entitydesign where fid = ?",
                new Object[]{pk}, rs -> rs.next() ? new DesignEntityMeta(rs.getString(1), rs.getString(2), rs.getLong(3)) : null);
    }
}
