// Stand-in of the platform: the plug-in of a designer sub page, told of the designer's tab events.
package kd.bos.newdevportal.designer;

public interface IDesignerSubPagePlugin {
    void fireEvent(DesignerTabEvent e);
}
