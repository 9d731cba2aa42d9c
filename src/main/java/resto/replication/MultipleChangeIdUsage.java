package resto.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для маркирования сущностей, changeId которых используется несколько раз.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface MultipleChangeIdUsage
{
    /**
     * Сколько раз используется changeId сущности.
     */
    int usageCount();
}
