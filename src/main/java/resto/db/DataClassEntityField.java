package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Поле класса данных, которое передаётся конвертером.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DataClassEntityField {
    /**
     * Whether the converter passes this field; true unless set otherwise.
     */
    boolean convert() default true;
}
