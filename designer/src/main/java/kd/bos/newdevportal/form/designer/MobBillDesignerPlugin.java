package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @Description 移动表单布局设计器
 *
 */
public class MobBillDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer {

    /**
     * Gives the mobile tab's data. The context holds the PC form items, then the entity items;
     * the field tree is built from the entity items. Without a stored mobile layout a new one
     * with only its root is given. The first parameter is not used by the mobile designer.
     */
    public Map<String, Object> loadData(Object designMeta, Object context, String designerName, Object value, String language) {
        List<Object> contextList = (List<Object>) context;
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) contextList.get(1);
        Map<String, Object> mobMeta = (Map<String, Object>) value;
        if (mobMeta == null) {
            String id = DBServiceHelper.genStringId();
            Map<String, Object> root = new HashMap<>(3);
            root.put("_Type_", "MobileFormAp");
            root.put("Id", id);
            root.put("Key", "mobform");
            List<Map<String, Object>> items = new ArrayList<>(1);
            items.add(root);
            mobMeta = new HashMap<>(3);
            mobMeta.put("Id", id);
            mobMeta.put("ModelType", "MobileBillFormModel");
            mobMeta.put("Items", items);
        }

        Map<String, Object> data = new HashMap<>(4);
        data.put("formmeta", mobMeta);
        data.put("entitytree", FormTreeBuilder.buildEntityFieldsTree(entityItems, new EntityFieldTreeBuildOption()));
        data.put("modelType", mobMeta.get("ModelType"));
        data.put("language", language);
        return data;
    }

    /**
     * The mobile layout goes back as the root layout's property named in params; a layout
     * without its root can't be taken.
     */
    @Override
    public Object getReturnData(Map<String, Object> formMeta, Map<String, Object> params) {
        if (formMeta == null || formMeta.get("Items") == null || ((List<?>) formMeta.get("Items")).isEmpty()) {
            return ResManager.loadKDString("移动表单布局数据为空，无法保存。", "MobBillDesignerPlugin_0", "bos-designer-plugin");
        }
        Map<String, Object> value = new HashMap<>(2);
        value.put("propertyName", params.get("propertyName"));
        value.put("value", formMeta);
        return value;
    }
}
