// Stand-in of the platform: a sub page writes its data into the designer content.
package kd.bos.newdevportal.designer;

import java.util.Map;

import kd.bos.form.IFormView;

public class MergeDesignerTabDataEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> content;

    public MergeDesignerTabDataEvent(Object source, IFormView view, Map<String, Object> content) {
        super(source, view);
        this.content = content;
    }

    public Map<String, Object> getContent() {
        return content;
    }
}
