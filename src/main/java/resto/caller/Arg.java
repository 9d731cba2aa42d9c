package resto.caller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имя аргумента метода удаленного сервиса, под которым он передается в XML запроса.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Documented
public @interface Arg {
    /**
     * Имя аргумента.
     */
    String value();

    /**
     * Обязателен ли аргумент в запросе; необязательный отсутствующий аргумент получает значение по умолчанию.
     */
    boolean req() default true;
}
