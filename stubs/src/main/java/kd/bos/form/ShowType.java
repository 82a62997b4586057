// Stand-in of the platform: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, NewWindow, MainNewTabPage
}
