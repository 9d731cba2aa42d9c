package resto.db;

import org.jetbrains.annotations.NotNull;

/**
 * Стратегии отсечения: какие сущности внутри сериализуемого объекта пишутся ссылкой (только id),
 * а какие целиком. Корневой объект и содержимое {@link ByValue} всегда пишутся целиком.
 */
public final class EntitiesCutoffStrategies {

    /** Стратегия: сущности классов {@code cutoffClass} пишутся ссылкой. */
    public static final class Strategy {
        private final Class<?> cutoffClass;

        private Strategy(Class<?> cutoffClass) {
            this.cutoffClass = cutoffClass;
        }

        /** Писать ли вложенный объект ссылкой. */
        public boolean isCutOff(@NotNull Object value) {
            // Only objects that are both Entity and of cutoffClass are cut; anything else is
            // always written whole.
            return value instanceof Entity && cutoffClass.isInstance(value);
        }
    }

    /**
     * Strategies hold no state, so one instance of each is shared by all callers.
     */
    private static final Strategy PERSISTED_ENTITY = new Strategy(PersistedEntity.class);
    private static final Strategy CACHED_ENTITY = new Strategy(CachedEntity.class);
    private static final Strategy ENTITY = new Strategy(Entity.class);

    private EntitiesCutoffStrategies() {
    }

    /** Ссылкой пишутся PersistedEntity. */
    public static Strategy getPersistedEntityStrategy() {
        return PERSISTED_ENTITY;
    }

    /** Ссылкой пишутся PersistedEntity, кроме обёрнутых в ByValue. */
    public static Strategy getByValuePersistedEntityStrategy() {
        return PERSISTED_ENTITY;
    }

    /** Ссылкой пишутся CachedEntity, кроме обёрнутых в ByValue. */
    public static Strategy getByValueCachedEntityStrategy() {
        return CACHED_ENTITY;
    }

    /** Для описания модели классов: все вложенные сущности — ссылкой. */
    public static Strategy getClassModelGenerationStrategy() {
        return ENTITY;
    }
}
