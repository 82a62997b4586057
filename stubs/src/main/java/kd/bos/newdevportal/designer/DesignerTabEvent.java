// Stand-in of the platform: an event the designer sends its sub pages; they may cancel it.
package kd.bos.newdevportal.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class DesignerTabEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient IFormView view;
    private boolean cancel;
    private String cancelMsg;
    private String metaMenuId;
    private final List<Map<String, Object>> setPropActionDatas = new ArrayList<>();

    public DesignerTabEvent(Object source, IFormView view) {
        super(source);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }

    public String getMetaMenuId() {
        return metaMenuId;
    }

    public void setMetaMenuId(String metaMenuId) {
        this.metaMenuId = metaMenuId;
    }

    /**
     * Property changes the sub page asks the designer to apply.
     */
    public List<Map<String, Object>> getSetPropActionDatas() {
        return setPropActionDatas;
    }
}
