// Stand-in of the platform: the kinds of metadata a log entry is about.
package kd.bos.metadata.dao;

public enum MetaType {
    Form;

    public String getValue() {
        return name();
    }
}
