// Stand-in of the platform: the data type of an entity class.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity class's name. */
    public String getName() {
        return name;
    }
}
