// Stand-in of the platform: hands out one service instance per interface.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.ILogService;
import kd.bos.service.metadata.MetadataLogService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILicenseService.class, new ILicenseService.Impl());
        SERVICES.put(ILogService.class, new ILogService.Impl());
        SERVICES.put(MetadataLogService.class, new MetadataLogService.Impl());
    }

    /** Null for an unknown interface. */
    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
