// Stand-in of the platform: a developer.
package kd.bos.isv;

public class ISVInfo {
    private final String id;

    ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
