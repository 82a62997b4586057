// Stand-in of the platform: builds what the rule designer shows.
package kd.bos.newdevportal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;

public class RuleDesignMetaHelper {
    /** Names of the events whose bit is set in ret and that the type supports. */
    public static List<String> parseRet(FormRuleActionType type, Integer ret) {
        List<String> names = new ArrayList<>();
        for (RaiseEventType e : RaiseEventType.values()) {
            boolean supported = e == RaiseEventType.FieldChanged ? type.isSupportFieldChanged()
                    : e == RaiseEventType.Initialized ? type.isSupportInitialized() : type.isSupportItemAdded();
            if (ret != null && (ret & e.getValue()) != 0 && supported) {
                names.add(e.name());
            }
        }
        return names;
    }

    /** From the XML when given, else from the platform; null when not found. */
    public static FunctionType getFunctionType(String functionId, String xmlFuncs) {
        return functionTypes(xmlFuncs).getFunctionType(functionId);
    }

    private static FunctionTypes functionTypes(String xmlFuncs) {
        return StringUtils.isNotBlank(xmlFuncs) ? FunctionTypes.fromXML(xmlFuncs) : FunctionTypes.get();
    }

    /**
     * The rule designer's meta from the form tab's design data (its "formmeta" layout and
     * "entitymeta" entity). The flag is not used by the stand-in.
     */
    public static Map<String, Object> getRuleDesignMeta(String metaType, int serviceType, Map<String, Object> formMeta,
            boolean flag, String xmlFuncs) {
        boolean isEntity = "entitymeta".equalsIgnoreCase(metaType);
        List<Map<String, Object>> entityItems = items(formMeta.get("entitymeta"));
        List<Map<String, Object>> ruleItems = isEntity ? entityItems : items(formMeta.get("formmeta"));
        Object rules = ruleItems.isEmpty() ? null : ruleItems.get(0).get(isEntity ? "BizRules" : "FormRules");
        List<Object> actionTypes = new ArrayList<>();
        for (FormRuleActionType t : FormRuleActionTypeCache.getFormRuleActionTypesWithoutExt()) {
            actionTypes.add(row("id", t.getId(), "name", t.getName(), "raiseEventTypes", parseRet(t, 255)));
        }
        List<Object> functions = new ArrayList<>();
        for (FunctionType t : functionTypes(xmlFuncs).getFunctionTypes()) {
            functions.add(row("id", t.getId(), "name", t.getName().getLocaleValue(), "category", t.getCategory()));
        }
        return row("metaType", metaType, "serviceType", serviceType,
                "fields", EntityMetadataUtil.getEntityMetadata(entityItems).getFields(),
                "rules", rules instanceof List ? rules : new ArrayList<>(), "actionTypes", actionTypes, "functionTypes", functions);
    }

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Object meta) {
        Object items = meta instanceof Map ? ((Map<String, Object>) meta).get("Items") : null;
        return items instanceof List ? (List<Map<String, Object>>) items : new ArrayList<>();
    }
}
