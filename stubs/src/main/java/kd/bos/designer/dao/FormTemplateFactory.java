// Stand-in of the platform: the layout template of a model type.
package kd.bos.designer.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.FormMetadata;

public class FormTemplateFactory {
    public static IFormTemplate createTemplate(String modelType) {
        return new IFormTemplate() {
            @Override
            public Object deserializeFromMap(Map<String, Object> formmeta, Object context) {
                Map<String, Object> meta = new LinkedHashMap<>(formmeta);
                if (StringUtils.isBlank(meta.get("ModelType"))) {
                    meta.put("ModelType", modelType);
                }
                return new FormMetadata(meta);
            }

            @Override
            public Map<String, Object> serializeToMap(FormMetadata meta) {
                return meta.toMap();
            }
        };
    }
}
