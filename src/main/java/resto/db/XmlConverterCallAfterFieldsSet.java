package resto.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Метод, который конвертер вызывает после заполнения полей объекта.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlConverterCallAfterFieldsSet {
    /**
     * Name of the method called once all fields are set. Runtime retention lets the converter read
     * it by reflection.
     */
    String methodName();
}
