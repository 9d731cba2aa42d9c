package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Колонки таблицы сущности хранятся как разреженные (SPARSE).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Sparse {
    /** Колонки, которые не делаются разреженными. */
    String[] exceptColumns() default {};
}
