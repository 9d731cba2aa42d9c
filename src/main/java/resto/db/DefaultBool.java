package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Значение логического поля по умолчанию.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultBool {
    /**
     * Without an argument the default value is false.
     */
    boolean value() default false;
}
