// Stand-in of the platform: what a field tree built from entity items leaves out.
package kd.bos.metadata.treebuilder;

import java.util.HashSet;
import java.util.Set;

public class EntityFieldTreeBuildOption {
    final Set<String> invalid = new HashSet<>();
    boolean onlyBillHead;
    boolean includeChild = true;
    boolean includeParent = true;
    String current;

    /** Items whose _Type_ is this class's simple name are left out. */
    public void addInvalidClassTypes(Class<?> type) {
        invalid.add(type.getSimpleName());
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }

    public void setIncludeChildEntity(boolean includeChild) {
        this.includeChild = includeChild;
    }

    public void setIncludeParentEntity(boolean includeParent) {
        this.includeParent = includeParent;
    }

    /** The entry (id or key) the tree centres on. */
    public void setCurrentEntity(String current) {
        this.current = current;
    }
}
