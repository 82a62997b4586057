// Stand-in of the platform: what a field tree built from a form layout leaves out.
package kd.bos.metadata.treebuilder;

public class FormFieldTreeBuildOption extends EntityFieldTreeBuildOption {
    /** The entry, or a form item placed on one, the tree centres on. */
    public void setCurrentEntityId(String current) {
        this.current = current;
    }
}
