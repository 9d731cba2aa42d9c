package resto.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Класс удаленного сервиса; его публичные статические методы вызываются через {@link ServicesServlet}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface RemoteService {
    /**
     * Имя сервиса в URI запроса; если не задано, используется простое имя класса.
     */
    String name() default "";
}
