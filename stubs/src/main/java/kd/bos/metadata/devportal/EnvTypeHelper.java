// Stand-in of the platform: the environment flags (settings kd.productEnv, kd.deploying).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return Boolean.getBoolean("kd.productEnv");
    }

    public static boolean isDeploying() {
        return Boolean.getBoolean("kd.deploying");
    }
}
