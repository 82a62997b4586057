// Stand-in of the platform: the version of the domain models the designer works with.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    public static String getVersion() {
        return "1.0";
    }
}
