package resto.db.upgrade.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Таблица, которую скрипт обновления массово изменяет: перед скриптом её необязательные индексы
 * удаляются, после - восстанавливаются (по параметрам из RestoUpgradeProperties).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(AcceleratedUpgrade.List.class)
public @interface AcceleratedUpgrade {

    /**
     * Compared case-insensitively with the table names of declared indexes.
     */
    String table();

    /** Скрипт только читает таблицу: индексы не трогаются. */
    boolean readOnly() default false;

    /** Скрипт обновляет отдельные столбцы, а не таблицу целиком. */
    boolean columnsUpdater() default false;

    /** Несколько аннотаций на одном скрипте. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface List {
        AcceleratedUpgrade[] value();
    }
}
