// Stand-in of the platform: the kinds of metadata log entries.
package kd.bos.metadata.dao;

public enum MetaLogType {
    FormDesign;

    public String getValue() {
        return name();
    }
}
