// Stand-in of the platform: checks a formula against an entity's fields and the known functions.
package kd.bos.newdevportal.formula;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.function.FunctionTypes;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.EntityMetadata;

public class FormulaValiate {
    private final EntityMetadata entity;
    private final Set<String> functions = new LinkedHashSet<>();

    /** The plug-in is not needed by the stand-in. */
    public FormulaValiate(Object plugin, EntityMetadata entity) {
        this.entity = entity;
    }

    /** The faults (syntax, unknown fields), one a line; empty when none. Remembers the functions. */
    public StringBuilder parseFormula(String formula) {
        StringBuilder faults = new StringBuilder();
        Set<String> fields = new LinkedHashSet<>();
        functions.clear();
        try {
            collect(FormulaEngine.parseFormula(formula), fields);
        } catch (RuntimeException e) {
            return faults.append(e.getMessage());
        }
        // An entry field is known as entrykey.fieldkey and as fieldkey.
        Set<String> keys = new HashSet<>();
        for (Map<String, Object> field : entity.getFields()) {
            String key = String.valueOf(field.get("key")).toLowerCase();
            keys.add(key);
            keys.add(key.substring(key.indexOf('.') + 1));
        }
        for (String name : fields) {
            if (!keys.contains(name.toLowerCase())) {
                faults.append(faults.length() == 0 ? "" : "\n").append("字段 ").append(name).append(" 不存在");
            }
        }
        return faults;
    }

    private void collect(Object node, Set<String> fields) {
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            if ("field".equals(map.get("type"))) {
                fields.add((String) map.get("value"));
            } else if ("func".equals(map.get("type"))) {
                functions.add((String) map.get("value"));
            }
            collect(map.get("args"), fields);
        } else if (node instanceof List) {
            for (Object child : (List<?>) node) {
                collect(child, fields);
            }
        }
    }

    /** "parse": the parse faults, "function": the unknown functions used; empty when good. */
    public Map<String, StringBuilder> checkFunction(StringBuilder parseResult) {
        Map<String, StringBuilder> result = new LinkedHashMap<>();
        if (parseResult != null && parseResult.length() > 0) {
            result.put("parse", parseResult);
        }
        StringBuilder unknown = new StringBuilder();
        FunctionTypes types = functions.isEmpty() ? null : FunctionTypes.get();
        for (String name : functions) {
            if (types.getFunctionType(name) == null) {
                unknown.append(unknown.length() == 0 ? "" : ",").append(name);
            }
        }
        if (unknown.length() > 0) {
            result.put("function", unknown);
        }
        return result;
    }
}
