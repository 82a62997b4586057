/*
 * Turns an element dropped on the list layout into a list column when its FieldId names a field of
 * the entity that the "proformdesigner" control holds under content "formmeta", then "entitymeta".
 * The field is looked up among the entity items by Id. Its parent decides whether the binding is
 * plain or prefixed with the entry key. The new column replaces the dropped element inside the
 * event's own element list, and anything that can't be resolved is left untouched.
 */
package kd.bos.newdevportal.form.designer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CreateUIElemntEvent;
import kd.bos.form.control.events.CreateUIElemntListener;

/**
 * @Description 列表布局：拖入实体字段时创建为列表列
 *
 */
public class ListCreateUIElemntListener implements CreateUIElemntListener {

    private IFormView view;

    public ListCreateUIElemntListener(IFormView view) {
        this.view = view;
    }

    /**
     * A dropped field whose FieldId is a field of the form's entity becomes a list column bound to
     * that field; entry fields are bound as "entry.field". Other elements are left as they are.
     */
    @Override
    public void createUIElemnt(CreateUIElemntEvent e) {
        Map<String, Object> element = e.getElement();
        FormDesigner designer = view.getControl("proformdesigner");
        Map<String, Object> content = designer.getContent();
        if (content == null || content.get("formmeta") == null) {
            return;
        }
        Map<String, Object> entityMeta = (Map<String, Object>) ((Map<String, Object>) content.get("formmeta")).get("entitymeta");
        if (entityMeta == null) {
            return;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
        Map<String, Object> field = findItem(items, (String) element.get("FieldId"));
        if (field == null || ((String) field.get("_Type_")).endsWith("Entity")) {
            return;
        }
        String fieldKey = (String) field.get("Key");
        Map<String, Object> parent = findItem(items, (String) field.get("ParentId"));
        // 分录字段绑定为 分录标识.字段标识
        if (parent != null && parent != items.get(0)) {
            fieldKey = parent.get("Key") + "." + fieldKey;
        }

        Map<String, Object> column = new HashMap<>(6);
        column.put("_Type_", "ListColumnAp");
        column.put("Id", element.get("Id"));
        column.put("ParentId", element.get("ParentId"));
        column.put("Key", fieldKey.replace('.', '_'));
        column.put("Name", field.get("Name"));
        column.put("ListFieldId", fieldKey);
        e.getElements().set(e.getElements().indexOf(element), column);
    }

    /**
     * Linear search by Id where the first match wins; a null id or a null list gives null.
     */
    private Map<String, Object> findItem(List<Map<String, Object>> items, String id) {
        if (id == null || items == null) {
            return null;
        }
        for (Map<String, Object> item : items) {
            if (id.equals(item.get("Id"))) {
                return item;
            }
        }
        return null;
    }
}
