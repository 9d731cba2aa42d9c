/*
 * Scans the classpath under the resto package for classes carrying RemoteService, wraps each in a
 * ServiceCaller and keeps two lookups: one by service name and one by class. registerAllServices
 * must run before the lookups return anything; until then the name map is empty. The name map is
 * rebuilt as a fresh sorted map and published in one volatile write, so readers see either the
 * whole old map or the whole new one. The class map is filled in place and keeps entries from
 * earlier scans.
 */
package resto.rpc;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Реестр удаленных сервисов: классы с {@link RemoteService} из пакета {@code resto}, по именам.
 */
public class ServicesRegistry {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String SERVICES_PACKAGE = "resto";

    public static final ServicesRegistry INSTANCE = new ServicesRegistry();

    /**
     * Volatile so that a map swapped in by registerAllServices is visible to readers that take no
     * lock; the published map is unmodifiable.
     */
    private volatile Map<String, ServiceCaller<?>> services = Collections.emptyMap();
    private final Map<Class<?>, ServiceCaller<?>> servicesByClass = new ConcurrentHashMap<>();

    private ServicesRegistry() {
    }

    /**
     * Находит в classpath все классы с {@link RemoteService} и регистрирует их.
     */
    public synchronized void registerAllServices() {
        // The overridden check accepts any independent class, either top-level or static nested,
        // including interfaces and abstract classes that the default Spring check would reject as
        // not concrete.
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        // With false, only RemoteService placed directly on the class counts; annotations that are
        // merely meta-annotated with it do not.
        scanner.addIncludeFilter(new AnnotationTypeFilter(RemoteService.class, false));
        // A TreeMap keeps names sorted, so getServices iterates in name order.
        final Map<String, ServiceCaller<?>> found = new TreeMap<>();
        for (BeanDefinition definition : scanner.findCandidateComponents(SERVICES_PACKAGE)) {
            final Class<?> cls;
            try {
                // Passing false loads the class without running its static initializers.
                cls = Class.forName(definition.getBeanClassName(), false, ServicesRegistry.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw RestoException.wrap(e).format("Cannot load service class %s", definition.getBeanClassName());
            }
            final ServiceCaller<?> caller = new ServiceCaller<>(cls);
            // On a duplicate name, the class found later wins and the earlier one is only logged;
            // both classes still stay in servicesByClass.
            final ServiceCaller<?> prev = found.put(caller.getServiceName(), caller);
            if (prev != null) {
                LOG.warn.format("Duplicated service name '%s': %s replaces %s", caller.getServiceName(),
                        cls.getName(), prev.getServiceClass().getName());
            }
            servicesByClass.put(cls, caller);
        }
        services = Collections.unmodifiableMap(found);
        LOG.info.format("Registered %d remote services", found.size());
    }

    /**
     * Зарегистрированные сервисы по именам.
     */
    @NotNull
    public Map<String, ServiceCaller<?>> getServices() {
        return services;
    }

    @Nullable
    public ServiceCaller<?> getServiceCaller(@Nullable String serviceName) {
        // A null name yields null without a map lookup.
        return serviceName == null ? null : services.get(serviceName);
    }

    @Nullable
    public ServiceCaller<?> getServiceCaller(@NotNull Class<?> serviceClass) {
        return servicesByClass.get(serviceClass);
    }
}
