// Stand-in of the platform: a property of a designer item and its editor.
package kd.bos.metadata.domainmodel;

import java.util.Map;

public class Property {
    private final String name;
    private final Map<String, Object> editor;

    public Property(String name, Map<String, Object> editor) {
        this.name = name;
        this.editor = editor;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }
}
