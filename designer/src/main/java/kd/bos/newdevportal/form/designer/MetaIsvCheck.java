/*
 * Warns after a save when the saved layout or entity touched items owned by another developer. For
 * each of the two metadata kinds, the items whose Isv is set and differs from the current
 * developer's id are indexed by Id twice: once from the saved content and once from the JSON
 * cached when the page opened. Comparing the two indexes collects added, changed and removed
 * names, which are joined into a single tip notification.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;

/**
 * @Description 保存后校验是否修改了其他开发商的元数据
 *
 */
public class MetaIsvCheck {

    /**
     * Both kinds are read under the same keys from the saved content and from the cached origin.
     */
    private static final String[] META_TYPES = {"formmeta", "entitymeta"};

    /**
     * Compares the saved content with the metadata cached at open: items of another developer
     * (their Isv is set and is not the current developer's id) that the save added, changed or
     * removed are named in one tip. Nothing is shown when there are none.
     */
    public static void check(IFormView view, Map<String, Object> content, String originMetaCache) {
        String currentIsv = ISVService.getISVInfo().getId();
        // With no cached JSON the origin is empty, so every such item in the content counts as
        // added.
        Map<String, Object> origin = StringUtils.isBlank(originMetaCache) ? new HashMap<>()
                : SerializationUtils.fromJsonString(originMetaCache, Map.class);
        List<String> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (String metaType : META_TYPES) {
            Map<String, Map<String, Object>> newItems = getIsvItems(content.get(metaType), currentIsv);
            Map<String, Map<String, Object>> oldItems = getIsvItems(origin.get(metaType), currentIsv);
            for (Map.Entry<String, Map<String, Object>> item : newItems.entrySet()) {
                Map<String, Object> oldItem = oldItems.get(item.getKey());
                if (oldItem == null) {
                    added.add(getName(item.getValue()));
                } else if (!oldItem.equals(item.getValue())) {
                    changed.add(getName(item.getValue()));
                }
            }
            for (Map.Entry<String, Map<String, Object>> item : oldItems.entrySet()) {
                if (!newItems.containsKey(item.getKey())) {
                    removed.add(getName(item.getValue()));
                }
            }
        }
        if (added.isEmpty() && changed.isEmpty() && removed.isEmpty()) {
            return;
        }
        // The message is the heading followed by each non-empty group as title, comma-joined names
        // and "；": adding a and removing b gives the heading + "新增a；删除b；".
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("本次保存修改了其他开发商的元数据：", "MetaIsvCheck_0", "bos-designer-plugin"));
        append(msg, ResManager.loadKDString("新增", "MetaIsvCheck_1", "bos-designer-plugin"), added);
        append(msg, ResManager.loadKDString("修改", "MetaIsvCheck_2", "bos-designer-plugin"), changed);
        append(msg, ResManager.loadKDString("删除", "MetaIsvCheck_3", "bos-designer-plugin"), removed);
        view.showTipNotification(msg.toString());
    }

    private static void append(StringBuilder msg, String title, List<String> names) {
        if (!names.isEmpty()) {
            msg.append(title).append(String.join(",", names)).append("；");
        }
    }

    private static String getName(Map<String, Object> item) {
        // Items are named by Key, or by Id when Key is blank.
        return StringUtils.isBlank(item.get("Key")) ? (String) item.get("Id") : (String) item.get("Key");
    }

    /**
     * The items of a layout or entity, by Id, whose Isv is another developer's.
     */
    private static Map<String, Map<String, Object>> getIsvItems(Object meta, String currentIsv) {
        Map<String, Map<String, Object>> isvItems = new HashMap<>();
        if (!(meta instanceof Map)) {
            return isvItems;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) meta).get("Items");
        if (items == null) {
            return isvItems;
        }
        for (Map<String, Object> item : items) {
            Object isv = item.get("Isv");
            // An item with a blank Isv is not counted as another developer's; for duplicate Ids
            // the later item replaces the earlier one.
            if (StringUtils.isNotBlank(isv) && !StringUtils.equals(currentIsv, isv.toString())) {
                isvItems.put((String) item.get("Id"), item);
            }
        }
        return isvItems;
    }
}
