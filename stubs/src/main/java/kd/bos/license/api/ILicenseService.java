// Stand-in of the platform: the licence service.
package kd.bos.license.api;

public interface ILicenseService {
    int getModeType();

    /** Always the standard edition (mode 0). */
    final class Impl implements ILicenseService {
        @Override
        public int getModeType() {
            return 0;
        }
    }
}
