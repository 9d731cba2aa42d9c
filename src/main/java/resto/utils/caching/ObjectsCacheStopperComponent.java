package resto.utils.caching;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;

/**
 * Компонент сервера, который при инициализации останавливает кэширование объектов.
 */
class ObjectsCacheStopperComponent implements ServerComponent {

    /**
     * Реестр кэша объектов
     */
    @NotNull
    private final ObjectsCacheRegistry cacheRegistry;

    /**
     * Конструктор, получает и устанавливает реестр кэшей объектов
     * @param cacheRegistry реестр кэшей объектов
     */
    public ObjectsCacheStopperComponent(@NotNull ObjectsCacheRegistry cacheRegistry) {
        // The registry is kept so that caching can be stopped later, when the server calls
        // initialize.
        this.cacheRegistry = cacheRegistry;
    }

    @Override
    public void initialize() {
        // Caching stops as soon as this component is initialized. Any use of the registry after
        // startup therefore runs without the object cache.
        cacheRegistry.stopCaching();
    }
}
