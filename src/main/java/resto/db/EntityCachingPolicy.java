package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Политика кэширования сущности.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityCachingPolicy {
    /** Типы серверов, в кэш которых сущность не попадает. */
    String[] excludeFrom() default {};

    /** Назначать ли локальный идентификатор при помещении в кэш. */
    boolean autoAssignLocalId() default true;
}
