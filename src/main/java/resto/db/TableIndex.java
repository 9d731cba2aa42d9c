package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import com.google.common.base.Function;

/**
 * Индекс по таблице сущности.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TableIndex {

    /** Имя индекса; пустое — имя строится из таблицы и колонок. */
    String name() default "";

    /**
     * Required; the order given is the key order of the index.
     */
    String[] columnNames();

    /** Колонки для PostgreSQL, если отличаются от columnNames. */
    String[] postgresColumnNames() default {};

    /** Неключевые колонки индекса (INCLUDE). */
    String[] includedColumnNames() default {};

    boolean clustered() default false;

    boolean unique() default false;

    /** Условие фильтрованного индекса. */
    String filteringCondition() default "";

    /** Условие фильтрованного индекса для PostgreSQL, если отличается от filteringCondition. */
    String postgresFilteringCondition() default "";

    /** Индекс можно создать и без фильтра, если СУБД его не поддерживает. */
    boolean filteringIsOptional() default false;

    /** Функция, дополняющая условие фильтрованного индекса. */
    Class<? extends Function<String, String>> filteringConditionProvider() default NoCondition.class;

    /** Провайдер по умолчанию: условие остаётся как есть. */
    class NoCondition implements Function<String, String> {
        @Override
        public String apply(String condition) {
            return condition;
        }
    }
}
