package resto.localization.enums;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Разрешает совпадающие локализованные строки у значений перечисления; value — вид строки (NAME, ...).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LocalizationDuplicatesAllowed {
    /**
     * Retained at runtime so that checks can read it by reflection from the enum class.
     */
    String value();
}
