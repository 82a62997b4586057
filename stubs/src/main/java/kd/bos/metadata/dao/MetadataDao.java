// Stand-in of the platform: reads form layouts and entity designs from the database.
package kd.bos.metadata.dao;

import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class MetadataDao {
    public static String getNumberById(String id) {
        return DB.query(DBRoute.meta, "select fnumber from t_meta_formdesign where fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The design data in the current language. */
    public static Map<String, Object> loadDesignerMetadata(String id) {
        return loadDesignerMetadata(id, RequestContext.get().getLang().toString());
    }

    /** The design data of the layout in that language, or null when there is no such layout. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        Map<String, Object> row = first("select * from t_meta_formdesign where fid = ?", id);
        if (row == null) {
            return null;
        }
        Map<String, Object> form = json(row.get("fdata"));
        fill(form, "Isv", row.get("fisv"));
        fill(form, "Key", row.get("fnumber"));
        fill(form, "Id", id);
        fill(form, "EntityId", row.get("fentityid"));
        fill(form, "ModelType", row.get("fmodeltype"));
        Map<String, Object> entityRow = first("select fdata from t_meta_entitydesign where fid = ?", row.get("fentityid"));
        Map<String, Object> entity = entityRow == null ? null : json(entityRow.get("fdata"));
        Map<String, Object> localeRow = first("select fname, fdata from t_meta_formdesign_l where fid = ? and flocaleid = ?",
                id, lang);
        Map<String, Object> locale = new HashMap<>();
        locale.put("form", localeRow == null ? new HashMap<>() : json(localeRow.get("fdata")));
        locale.put("entity", new HashMap<>());
        Date modifyDate = (Date) row.get("fmodifydate");

        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("formmeta", form);
        data.put("entitymeta", entity);
        data.put("modelType", row.get("fmodeltype") == null ? form.get("ModelType") : row.get("fmodeltype"));
        data.put("caption", localeRow == null || StringUtils.isBlank(localeRow.get("fname"))
                ? row.get("fname") : localeRow.get("fname"));
        data.put("modifyDate", modifyDate == null ? null : new Date(modifyDate.getTime()));
        data.put("modifierId", row.get("fmodifierid"));
        data.put("mergeVersion", row.get("fmergeversion"));
        data.put("localeItems", locale);
        data.put("entitytree", entity == null ? null : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(
                FormTreeBuilder.buildEntityFieldsTree((List<Map<String, Object>>) entity.get("Items"),
                        new EntityFieldTreeBuildOption())), Map.class));
        return data;
    }

    /** The layout as a FormMetadata, or null when there is none. */
    public static FormMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> row = first("select fnumber, fbizappid, fmodeltype, fdata from t_meta_formdesign where fid = ?", id);
        if (row == null) {
            return null;
        }
        Map<String, Object> form = json(row.get("fdata"));
        fill(form, "Id", id);
        fill(form, "Key", row.get("fnumber"));
        fill(form, "BizappId", row.get("fbizappid"));
        return (FormMetadata) FormTemplateFactory.createTemplate((String) row.get("fmodeltype")).deserializeFromMap(form, null);
    }

    private static void fill(Map<String, Object> map, String key, Object value) {
        if (value != null && StringUtils.isBlank(map.get(key))) {
            map.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Object text) {
        Map<String, Object> map = SerializationUtils.fromJsonString((String) text, Map.class);
        return map == null ? new HashMap<>() : map;
    }

    /** The first row, columns in lower case (CLOBs as text), or null. */
    private static Map<String, Object> first(String sql, Object... params) {
        return DB.query(DBRoute.meta, sql, params, rs -> {
            if (!rs.next()) {
                return null;
            }
            Map<String, Object> row = new HashMap<>();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                row.put(md.getColumnLabel(i).toLowerCase(), value instanceof java.sql.Clob ? rs.getString(i) : value);
            }
            return row;
        });
    }
}
