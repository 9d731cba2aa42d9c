package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Класс данных, который передаётся конвертером и описывается в метаданных.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DataClass {
    /** Конвертировать ли класс в XML конвертером. */
    boolean convert() default true;
}
