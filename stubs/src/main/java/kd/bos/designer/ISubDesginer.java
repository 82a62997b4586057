// Stand-in of the platform: a sub-designer (list or mobile layout) of a form layout.
package kd.bos.designer;

import java.util.Map;

public interface ISubDesginer {
    /**
     * The edited sub layout as the root layout's property {"propertyName", "value"}, or a String
     * that stops the save.
     */
    Object getReturnData(Map<String, Object> formMeta, Map<String, Object> params);
}
