package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Значение числового поля по умолчанию.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultNumber {
    /**
     * Stored as double for every numeric field; without an argument it is 0.
     */
    double value() default 0;
}
