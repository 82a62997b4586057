// Stand-in of the platform: an element dropped on a designer, and the elements it creates.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class CreateUIElemntEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> element;
    private final List<Map<String, Object>> elements = new ArrayList<>();

    public CreateUIElemntEvent(Object source, Map<String, Object> element) {
        super(source);
        this.element = element;
        elements.add(element);
    }

    /**
     * The element as dropped.
     */
    public Map<String, Object> getElement() {
        return element;
    }

    /**
     * The elements the designer creates; listeners may replace or add to them.
     */
    public List<Map<String, Object>> getElements() {
        return elements;
    }
}
