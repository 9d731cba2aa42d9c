package resto.caller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Операция удаленного сервиса, выполняемая в сессии терминала.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface Op {
    /**
     * Ждать ли сброса изменений операции до возврата результата.
     */
    boolean waitFlush() default false;

    /**
     * Не отправлять клиенту обновления сущностей вместе с результатом операции.
     */
    boolean dontSendEntityUpdates() default false;
}
