package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Сущность, которая создаётся из данных, приходящих с фронта.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FrontSourceEntity {

    /** Переопределения полей: "поле признак выражение". */
    String[] override() default {};
}
