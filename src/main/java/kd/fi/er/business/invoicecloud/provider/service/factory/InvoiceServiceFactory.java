/*
 * Finds extension implementations of a service interface. The first implementation registered
 * through ServiceLoader is looked up once per interface and cached, and a null result means no
 * implementation.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发票云二开服务：按接口取登记的实现（META-INF/services），每个接口一个实例；没有实现为 null
 */
public final class InvoiceServiceFactory {

    /**
     * Optional values let an interface with no implementation be cached as empty, since
     * ConcurrentHashMap refuses null values.
     */
    private static final Map<Class<?>, Optional<?>> SERVICES = new ConcurrentHashMap<>();

    private InvoiceServiceFactory() {
    }

    public static <T> T getSingletonService(Class<T> service) {
        // Only the first provider that ServiceLoader finds is kept.
        return service.cast(SERVICES.computeIfAbsent(service, k -> ServiceLoader.load(k).findFirst()).orElse(null));
    }
}
