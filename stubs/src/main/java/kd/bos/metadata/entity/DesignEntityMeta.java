// Stand-in of the platform: an entity design row of t_meta_entitydesign.
package kd.bos.metadata.entity;

public class DesignEntityMeta {
    private final String id;
    private final String number;
    private final long version;

    public DesignEntityMeta(String id, String number, long version) {
        this.id = id;
        this.number = number;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getVersion() {
        return version;
    }
}
