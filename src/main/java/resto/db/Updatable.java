package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Поле, которое обновляется при сохранении сущности, пришедшей от клиента.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Updatable {}
