/*
 * Resolves server services from a Spring context and picks among several implementations of one
 * type by their ServiceContext annotation and by whether the calling thread is inside the
 * RestoExecutor context. For each type, getService builds a map from context name to bean name
 * once and caches it per type. Later calls read only that map and the thread's current context.
 */
package resto.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Источник сервисов на основе контекста Spring. Если у типа несколько реализаций с {@link ServiceContext},
 * берётся реализация текущего контекста: {@link RestoContexts#AEM} внутри контекста {@link RestoExecutor},
 * {@link RestoContexts#NOT_AEM} вне его.
 */
public class SpringServiceLocator implements ServiceLocator {

    @NotNull
    private final ApplicationContext context;

    /** Имена бинов типа по контекстам; пусто, если у типа нет реализаций для разных контекстов. */
    private final Map<Class<?>, Map<String, String>> beansByContext = new ConcurrentHashMap<>();

    public SpringServiceLocator(@NotNull ApplicationContext context) {
        this.context = context;
    }

    @NotNull
    @Override
    public <T> T getService(@NotNull Class<T> type) {
        // бины ищутся вне блокировки карты: Spring берёт свою блокировку, и поток, создающий бины, ждал бы её
        Map<String, String> byContext = beansByContext.get(type);
        if (byContext == null) {
            byContext = findBeansByContext(type);
            // Concurrent first calls may each build a map. putIfAbsent keeps only the first, and
            // every copy is derived from the same context.
            beansByContext.putIfAbsent(type, byContext);
        }
        if (!byContext.isEmpty()) {
            // With beans cacheDao marked AEM and dbDao marked NOT_AEM, a call made from execNow
            // returns cacheDao. A call from execUnsafe or from a foreign thread returns dbDao.
            final String name = byContext.get(context.getBean(RestoExecutor.class).isInsideContext() ? RestoContexts.AEM : RestoContexts.NOT_AEM);
            // When no bean is declared for the current context, the lookup falls back to the type
            // alone.
            if (name != null) {
                return context.getBean(name, type);
            }
        }
        return context.getBean(type);
    }

    @NotNull
    private Map<String, String> findBeansByContext(@NotNull Class<?> type) {
        final Map<String, String> result = new HashMap<>();
        final String[] names = context.getBeanNamesForType(type, true, false);
        // Only types with more than one bean get entries. A single or absent bean leaves the map
        // empty, and the plain getBean(type) path is used.
        for (String name : names.length > 1 ? names : new String[0]) {
            final Class<?> beanClass = context.getType(name);
            final ServiceContext serviceContext = beanClass == null ? null : beanClass.getAnnotation(ServiceContext.class);
            if (serviceContext != null) {
                for (String value : serviceContext.value()) {
                    // If two beans declare the same context, the first name in Spring's order
                    // keeps it.
                    result.putIfAbsent(value, name);
                }
            }
        }
        return result;
    }

    @NotNull
    @Override
    public <T> T getService(@NotNull Class<T> type, @NotNull String name) {
        return context.getBean(name, type);
    }

    @Nullable
    @Override
    public <T> T tryGetService(@NotNull Class<T> type) {
        // Only a missing bean definition yields null. Failures while creating the bean propagate.
        try {
            return getService(type);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    @NotNull
    @Override
    public <T> Map<String, T> getServices(@NotNull Class<T> type) {
        // Returns every bean of the type, keyed by bean name, and ignores ServiceContext.
        return context.getBeansOfType(type);
    }

    @Override
    public void shutdown() {
        if (context instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext) context).close();
        }
    }
}
