// Stand-in of the platform: turns a "formmeta" map into a FormMetadata and back.
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

public interface IFormTemplate {
    /** A FormMetadata; context is not used. */
    Object deserializeFromMap(Map<String, Object> formmeta, Object context);

    Map<String, Object> serializeToMap(FormMetadata meta);
}
