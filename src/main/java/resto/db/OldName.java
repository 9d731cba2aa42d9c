package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Прежнее имя класса или поля, под которым он мог прийти в XML или лежать в базе.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OldName {
    /**
     * Only one earlier name can be given per class or field.
     */
    String value();
}
