/*
 * Reports every bad entry of an object's public external data to the validation info without
 * stopping at the first one, naming the object and, for missing values, the key.
 */
package resto.utils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.validate.ValidationInfo;

/**
 * Проверка открытых внешних данных: ключи непустые, значения заданы.
 */
public final class PublicExternalDataValidator {
    private PublicExternalDataValidator() {
    }

    public static void validate(@NotNull WithPublicExternalData object, @NotNull ValidationInfo info) {
        for (Map.Entry<String, String> entry : object.getPublicExternalData().entrySet()) {
            // isBlank treats null, empty and whitespace-only keys alike; an entry with both a
            // blank key and a null value gets only the key error.
            if (StringUtils.isBlank(entry.getKey())) {
                info.error(String.format("Public external data of %s contains an empty key", object));
            } else if (entry.getValue() == null) {
                info.error(String.format("Public external data of %s has no value for key '%s'", object, entry.getKey()));
            }
        }
    }
}
