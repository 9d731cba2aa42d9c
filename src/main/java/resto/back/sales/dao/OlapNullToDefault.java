/*
 * Declares a documented annotation for types that is kept at run time, so reflection can read its
 * single required string value.
 */
package resto.back.sales.dao;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface OlapNullToDefault {
    String value();
}
