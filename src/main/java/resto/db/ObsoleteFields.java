package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Устаревшие поля: при разборе XML они пропускаются.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ObsoleteFields {
    /**
     * Field names as they appear in the XML; a matching element is skipped when read.
     */
    String[] value();
}
