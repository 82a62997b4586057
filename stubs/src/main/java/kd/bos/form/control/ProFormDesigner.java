// Stand-in of the platform: the unified form designer control with its bar of layouts and sub pages.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.ShortCutKeyListener;

public class ProFormDesigner extends FormDesigner {
    public void addBarListener(DesignerBarListener listener) {
        addListener(DesignerBarListener.class, listener);
    }

    public void addCallListener(DesignerCallListener listener) {
        addListener(DesignerCallListener.class, listener);
    }

    public void addShortCutKeyListener(ShortCutKeyListener listener) {
        addListener(ShortCutKeyListener.class, listener);
    }

    public void setProFormDesignerBar(Map<String, Object> properties) {
        getClient().invokeControlMethod(key, "setProFormDesignerBar", properties);
    }

    /**
     * The client's click on a bar item: each listener may stop it before the click.
     */
    public void barClick(String barItemKey, String metaMenuId) {
        DesignerBarEvent e = new DesignerBarEvent();
        e.setActionId(DesignerBarAction.Click);
        e.setBarItemKey(barItemKey);
        if (metaMenuId != null) {
            e.getParam().put("metaMenuId", metaMenuId);
        }
        for (DesignerBarListener listener : getListeners(DesignerBarListener.class)) {
            listener.beforeDesignerBarClick(e);
        }
        if ("false".equals(e.getParam().get("doNextStep"))) {
            return;
        }
        for (DesignerBarListener listener : getListeners(DesignerBarListener.class)) {
            listener.designerBarClick(e);
        }
    }

    /**
     * The client's layout list action on the bar.
     */
    public void openLayoutList() {
        DesignerBarEvent e = new DesignerBarEvent();
        e.setActionId(DesignerBarAction.OpenLayoutList);
        for (DesignerBarListener listener : getListeners(DesignerBarListener.class)) {
            listener.designerBarClick(e);
        }
    }

    /**
     * The client's switch of the designer type.
     */
    public void typeChange(String barItemKey) {
        DesignerBarEvent e = new DesignerBarEvent();
        e.setActionId(DesignerBarAction.Click);
        e.setBarItemKey(barItemKey);
        for (DesignerBarListener listener : getListeners(DesignerBarListener.class)) {
            listener.designerTypeChange(e);
        }
    }

    public void keyDown(boolean ctrlKey, int keyCode) {
        for (ShortCutKeyListener listener : getListeners(ShortCutKeyListener.class)) {
            listener.keyDown(new KeyPressArgs(ctrlKey, keyCode));
        }
    }

    public void call(String actionId, Object param) {
        for (DesignerCallListener listener : getListeners(DesignerCallListener.class)) {
            listener.doCall(new DesignerCallEvent(this, actionId, param));
        }
    }
}
