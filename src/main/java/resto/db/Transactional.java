package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Метод выполняется в транзакции.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {}
