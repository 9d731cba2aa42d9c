package resto.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Контексты ({@link RestoContexts}), в которых класс регистрируется как сервис.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceContext {

    /**
     * Runtime retention is required because SpringServiceLocator reads this annotation by
     * reflection.
     */
    String[] value();
}
