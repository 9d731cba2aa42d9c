/*
 * An annotation kept at run time that tells the client-class generator whether to emit a field,
 * getter, setter and constructor argument for a property.
 */
package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Что генерировать для свойства в клиентском классе.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConverterProperties {
    boolean createField() default true;

    boolean createGetter() default true;

    boolean createSetter() default true;

    boolean createConstructorArg() default true;
}
