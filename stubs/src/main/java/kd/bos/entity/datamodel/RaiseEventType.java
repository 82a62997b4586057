// Stand-in of the platform: the events a form rule can be raised by, as bit flags.
package kd.bos.entity.datamodel;

public enum RaiseEventType {
    FieldChanged(1), Initialized(2), ItemAdded(4);

    private final int value;

    RaiseEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
