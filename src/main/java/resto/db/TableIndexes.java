package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import resto.db.upgrade.FillFactorGroup;

/**
 * Индексы по таблице сущности.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TableIndexes {

    /**
     * An empty array adds no indexes of its own. Inherited ones still apply unless inheritIndexes
     * is false.
     */
    TableIndex[] value();

    /** Наследовать ли индексы родительских классов. */
    boolean inheritIndexes() default true;

    /** Группа коэффициента заполнения страниц таблицы. */
    FillFactorGroup fillFactor() default FillFactorGroup.DEFAULT;
}
