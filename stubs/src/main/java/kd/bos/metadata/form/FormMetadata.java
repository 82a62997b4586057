// Stand-in of the platform: a form layout with its items typed by _Type_.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.CardRowPanelAp;

public class FormMetadata {
    private final Map<String, Object> meta;
    private final List<ControlAp<?>> items = new ArrayList<>();

    /** From a "formmeta" map: Id, Key, BizappId, ModelType and Items. */
    @SuppressWarnings("unchecked")
    public FormMetadata(Map<String, Object> meta) {
        this.meta = new LinkedHashMap<>(meta);
        Object list = meta.get("Items");
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                if (item instanceof Map) {
                    items.add(ap((Map<String, Object>) item));
                }
            }
        }
    }

    private static ControlAp<?> ap(Map<String, Object> item) {
        switch (String.valueOf(item.get("_Type_"))) {
            case "BillFormAp":
                return new BillFormAp(item);
            case "EntryAp":
                return new EntryAp(item);
            case "FlatFieldAp":
                return new FlatFieldAp(item);
            case "CardEntryRowAp":
                return new CardEntryRowAp(item);
            case "CardRowPanelAp":
                return new CardRowPanelAp(item);
            default:
                return new ControlAp<>(item);
        }
    }

    /** The first item, or null. */
    public ControlAp<?> getRootAp() {
        return items.isEmpty() ? null : items.get(0);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public String getId() {
        return (String) meta.get("Id");
    }

    public String getKey() {
        return (String) meta.get("Key");
    }

    public String getBizappId() {
        return (String) meta.get("BizappId");
    }

    /** The "formmeta" map again, items included. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(meta);
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp<?> item : items) {
            list.add(item.toMap());
        }
        map.put("Items", list);
        return map;
    }
}
