package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Значение строкового поля по умолчанию.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultString {
    /**
     * Like any annotation member, the value must be a compile-time constant.
     */
    String value() default "";
}
