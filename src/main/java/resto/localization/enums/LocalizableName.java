package resto.localization.enums;

import resto.localization.LocalizationUtil;

/**
 * Перечисление, у значений которого есть локализованное имя
 * (см. {@link resto.localization.LocalizationUtil#getEnumName}).
 */
public interface LocalizableName {

    default String getLocalizedName() {
        // The cast requires the implementing type to be an enum; any other class fails here with
        // ClassCastException.
        return LocalizationUtil.getEnumName((Enum<?>) this);
    }
}
