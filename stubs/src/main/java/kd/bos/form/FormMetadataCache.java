// Stand-in of the platform: the runtime metadata of forms, read from the layouts.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormMetadataCache {
    /** The form with that number, or null when there is none. */
    public static FormConfig getFormConfig(String number) {
        return DB.query(DBRoute.meta, "select fname from t_meta_formdesign where fnumber = ?",
                new Object[]{number}, rs -> rs.next() ? new FormConfig(new LocaleString(rs.getString(1))) : null);
    }
}
