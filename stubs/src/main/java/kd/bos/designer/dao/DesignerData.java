// Stand-in of the platform: saves a layout from the designer and reads it in other languages.
package kd.bos.designer.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;

@SuppressWarnings("unchecked")
public class DesignerData {
    /** The base layout of the layout, or the id itself when it has none. */
    public static String getMasterId(String id) {
        String masterId = DB.query(DBRoute.meta, "select fmasterid from t_meta_formdesign where fid = ?",
                new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
        return StringUtils.isBlank(masterId) ? id : masterId;
    }

    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    /**
     * Writes the layout (and the entity when it changed). A blank number, one another layout
     * holds or an item key used twice is refused with errors. The merge version is kept: only
     * a merge of the source layout changes it.
     */
    public Map<String, Object> save(Map<String, Object> saveData, Map<String, Object> oldMetadata) {
        Map<String, Object> form = (Map<String, Object>) saveData.get("formmeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) form.get("Items");
        Map<String, Object> rootAp = items == null || items.isEmpty() ? form : items.get(0);
        String key = (String) form.get("Key");
        String id = (String) form.get("Id");
        Map<String, Object> result = new HashMap<>();
        List<ErrorInfo> errors = new ArrayList<>();
        if (StringUtils.isBlank(key)) {
            errors.add(new ErrorInfo((String) rootAp.get("Id"), "表单编码不能为空。"));
        } else if (DB.query(DBRoute.meta, "select fid from t_meta_formdesign where fnumber = ? and fid <> ?",
                new Object[]{key, id == null ? "" : id}, rs -> rs.next())) {
            errors.add(new ErrorInfo((String) rootAp.get("Id"), "编码“" + key + "”已被其他表单使用。"));
        }
        Set<Object> keys = new HashSet<>();
        for (Map<String, Object> item : items == null ? new ArrayList<Map<String, Object>>() : items) {
            if (StringUtils.isNotBlank(item.get("Key")) && !keys.add(item.get("Key"))) {
                errors.add(new ErrorInfo((String) item.get("Id"), "标识“" + item.get("Key") + "”重复。"));
            }
        }
        if (!errors.isEmpty()) {
            result.put("success", false);
            result.put("errors", errors);
            result.put("message", errors.get(0).getError());
            return result;
        }
        if (StringUtils.isBlank(id)) {
            id = String.valueOf(DB.genGlobalLongId());
            form.put("Id", id);
        }
        Date now = new Date();
        Object name = rootAp.get("Name");
        Object[] params = {key, name instanceof String ? name : null, form.get("Isv"), SerializationUtils.toJsonString(form),
            new Timestamp(now.getTime()), RequestContext.get().getUserId(), id,
            saveData.get("modelType") == null ? form.get("ModelType") : saveData.get("modelType"),
            form.get("EntityId"), form.get("BizappId")};
        if (DB.execute(DBRoute.meta, "update t_meta_formdesign set fnumber = ?, fname = coalesce(?, fname), "
                + "fisv = coalesce(?, fisv), fdata = ?, fmodifydate = ?, fmodifierid = ? where fid = ?",
                Arrays.copyOf(params, 7)) == 0) {
            DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fnumber, fname, fisv, fdata, fmodifydate, fmodifierid, "
                    + "fid, fmodeltype, fentityid, fbizappid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
        }
        Map<String, Object> entity = (Map<String, Object>) saveData.get("entitymeta");
        Object entityId = entity == null || StringUtils.isBlank(entity.get("Id")) ? form.get("EntityId") : entity.get("Id");
        if (entity != null && StringUtils.isNotBlank(entityId)
                && (oldMetadata == null || !entity.equals(oldMetadata.get("entitymeta")))) {
            String data = SerializationUtils.toJsonString(entity);
            if (DB.execute(DBRoute.meta, "update t_meta_entitydesign set fdata = ?, fversion = coalesce(fversion, 0) + 1 "
                    + "where fid = ?", new Object[]{data, entityId}) == 0) {
                DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fdata, fid, fnumber, fisv, fmodeltype, fversion) "
                        + "values (?, ?, ?, ?, ?, 1)",
                        new Object[]{data, entityId, entity.get("Key"), entity.get("Isv"), entity.get("modelType")});
            }
        }
        result.put("success", true);
        result.put("modifyDate", now);
        result.put("message", "保存成功。");
        return result;
    }

    /**
     * The design data of the content's form tab in that language: caption, item names and
     * locale items of that language.
     */
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        Object tab = content.get("formmeta");
        Map<String, Object> design = tab instanceof Map && ((Map<String, Object>) tab).containsKey("formmeta")
                ? (Map<String, Object>) tab : content;
        Map<String, Object> form = SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(design.get("formmeta")), Map.class);
        Object id = design.get("id") == null ? form.get("Id") : design.get("id");
        Map<String, Object> stored = id == null ? null : MetadataDao.loadDesignerMetadata(id.toString(), lang);
        Map<String, Object> locale = new HashMap<>();
        locale.put("form", new HashMap<>());
        locale.put("entity", new HashMap<>());
        if (stored != null) {
            locale = (Map<String, Object>) stored.get("localeItems");
        }
        Map<String, Object> names = (Map<String, Object>) locale.get("form");
        Map<Object, Object> held = new HashMap<>();
        List<Map<String, Object>> heldItems = stored == null ? null
                : (List<Map<String, Object>>) ((Map<String, Object>) stored.get("formmeta")).get("Items");
        for (Map<String, Object> item : heldItems == null ? new ArrayList<Map<String, Object>>() : heldItems) {
            held.put(item.get("Id"), item.get("Name"));
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) form.get("Items");
        for (Map<String, Object> item : items == null ? new ArrayList<Map<String, Object>>() : items) {
            if (names.containsKey(item.get("Id"))) {
                item.put("Name", names.get(item.get("Id")));
            } else if (held.containsKey(item.get("Id"))) {
                item.put("Name", held.get(item.get("Id")));
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("formmeta", form);
        data.put("entitymeta", design.get("entitymeta"));
        data.put("modelType", design.get("modelType"));
        data.put("entitytree", design.get("entitytree"));
        data.put("caption", stored == null ? design.get("caption") : stored.get("caption"));
        data.put("localeItems", locale);
        return data;
    }
}
