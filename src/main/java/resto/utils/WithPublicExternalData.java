package resto.utils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Объект с открытыми внешними данными: пары ключ-значение, которые задают и читают внешние системы.
 */
public interface WithPublicExternalData {
    /**
     * Checked by PublicExternalDataValidator: keys must be non-blank and values non-null.
     */
    @NotNull
    Map<String, String> getPublicExternalData();
}
