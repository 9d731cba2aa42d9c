package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Индексы по таблице сущности.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TableIndexes {

    TableIndex[] value();

    /** Наследовать ли индексы родительских классов. */
    boolean inheritIndexes() default true;
}
