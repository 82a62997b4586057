package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @Description 列表布局设计器（PC列表、移动列表）
 *
 */
public class BillListCDWDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer {

    private static final String MOB_LIST_META = "MobListMeta";

    /**
     * Gives the list tab's data: the stored list layout, or a new one with only its root when
     * there is none yet, and the entity's field tree to drop columns from. The first parameter
     * is not used by the list designer.
     */
    public Map<String, Object> loadData(Object designMeta, Object context, String designerName, Object value, String language) {
        Map<String, Object> listMeta = (Map<String, Object>) value;
        if (listMeta == null) {
            listMeta = newListMeta(designerName);
        }
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) context;

        Map<String, Object> data = new HashMap<>(5);
        data.put("formmeta", listMeta);
        data.put("entitytree", FormTreeBuilder.buildEntityFieldsTree(entityItems, new EntityFieldTreeBuildOption()));
        data.put("modelType", listMeta.get("ModelType"));
        data.put("language", language);
        return data;
    }

    private Map<String, Object> newListMeta(String designerName) {
        boolean isMob = MOB_LIST_META.equals(designerName);
        String id = DBServiceHelper.genStringId();
        Map<String, Object> root = new HashMap<>(3);
        root.put("_Type_", isMob ? "MobileListFormAp" : "ListFormAp");
        root.put("Id", id);
        root.put("Key", isMob ? "moblist" : "list");
        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(root);

        Map<String, Object> listMeta = new HashMap<>(3);
        listMeta.put("Id", id);
        listMeta.put("ModelType", isMob ? "MobileListModel" : "ListModel");
        listMeta.put("Items", items);
        return listMeta;
    }

    /**
     * 列表上的属性编辑界面按列表规则处理
     */
    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        super.beforeShowPropertyEdit(e, showParameter);
        showParameter.setCustomParam("triggerContainer", RuleTriggerContainer.List.toString());
    }

    /**
     * The list layout goes back as the root layout's property named in params; a layout without
     * its root can't be taken.
     */
    @Override
    public Object getReturnData(Map<String, Object> formMeta, Map<String, Object> params) {
        if (formMeta == null || formMeta.get("Items") == null || ((List<?>) formMeta.get("Items")).isEmpty()) {
            return ResManager.loadKDString("列表布局数据为空，无法保存。", "BillListCDWDesignerPlugin_0", "bos-designer-plugin");
        }
        Map<String, Object> value = new HashMap<>(2);
        value.put("propertyName", params.get("propertyName"));
        value.put("value", formMeta);
        return value;
    }
}
