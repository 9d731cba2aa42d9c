package resto.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Метод (или сервис) доступен для вызова с фронта.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Documented
public @interface VisibleForFront {

    /**
     * Можно ли фронту вызывать метод от имени пользователя.
     */
    ImpersonationMode impersonationMode() default ImpersonationMode.PROHIBITED;

    /**
     * Метод вызывается фронтом неявно (не из кода фронта напрямую).
     */
    boolean usedImplicitly() default false;

    // impersonationMode defaults to PROHIBITED, so a method without an explicit mode can be called
    // only without a user.
    enum ImpersonationMode {
        /** Вызов только от имени пользователя. */
        REQUIRED,
        /** Вызов как от имени пользователя, так и без него. */
        ALLOWED,
        /** Вызов только без пользователя. */
        PROHIBITED
    }
}
