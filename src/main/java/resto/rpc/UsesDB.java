package resto.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Метод сервиса обращается к базе данных.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Documented
public @interface UsesDB {
    /**
     * Метод пишет в базу данных.
     */
    boolean write() default false;

    /**
     * Перед вызовом нужно дождаться записи в базу всех изменений сущностей.
     */
    boolean requiresSync() default true;

    /**
     * Результат читается из базы данных по мере записи ответа (например, итератор), поэтому
     * сессия БД остается открытой до конца записи ответа.
     */
    boolean lazyResult() default false;
}
