// Stand-in of the platform: what a designer bar event is.
package kd.bos.form.control.events;

public enum DesignerBarAction {
    Click, OpenLayoutList
}
