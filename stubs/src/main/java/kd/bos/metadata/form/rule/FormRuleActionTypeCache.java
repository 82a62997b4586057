// Stand-in of the platform: the form rule action types, read from t_meta_ruleactiontype.
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormRuleActionTypeCache {
    /** The platform's own action types (the stand-in has no extensions). */
    public static List<FormRuleActionType> getFormRuleActionTypesWithoutExt() {
        String sql = "select fid, fname, ffieldchanged, finitialized, fitemadded from t_meta_ruleactiontype order by fid";
        return DB.query(DBRoute.meta, sql, new Object[0], rs -> {
            List<FormRuleActionType> types = new ArrayList<>();
            while (rs.next()) {
                types.add(new FormRuleActionType(rs.getString(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(4), rs.getBoolean(5)));
            }
            return types;
        });
    }
}
