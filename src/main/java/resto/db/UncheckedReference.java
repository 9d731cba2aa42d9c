package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Ссылка, существование объекта которой не проверяется.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UncheckedReference {}
