// Stand-in of the platform: the base of the plug-ins of the form designer's sub pages.
package kd.bos.newdevportal.designer;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFormDesignerTabPlugin extends AbstractFormPlugin implements IDesignerSubPagePlugin {
}
