package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Классы сущностей, от которых зависит данная сущность.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DependsOn {
    /**
     * Has no default, so every use must list the classes.
     */
    Class<?>[] value();
}
