// Stand-in of the platform: the base of the plug-ins of the entity designer's sub pages.
package kd.bos.newdevportal.entity;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.designer.IDesignerSubPagePlugin;

public abstract class AbstractEntityDesignerSubPagePlugin extends AbstractFormPlugin implements IDesignerSubPagePlugin {
}
