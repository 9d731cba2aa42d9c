package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Поле, для которого конвертер передаёт параметры типа.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConverterGenerics {}
