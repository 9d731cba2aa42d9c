package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Ошибка разбора значения поля не прерывает разбор, поле остаётся по умолчанию.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreParseError {
    /**
     * This defaults to an empty string when not given.
     */
    String message() default "";
}
