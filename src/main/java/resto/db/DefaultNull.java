package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Поле, значение которого по умолчанию null.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultNull {}
