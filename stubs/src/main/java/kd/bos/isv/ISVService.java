// Stand-in of the platform: the current developer (setting kd.isvId).
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isvId", "demo"));
    }
}
