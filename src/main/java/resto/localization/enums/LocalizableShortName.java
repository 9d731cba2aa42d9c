package resto.localization.enums;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessage;

/**
 * Перечисление, у значений которого есть локализованное краткое имя.
 */
public interface LocalizableShortName {

    default LocalizedMessage getShortNameLocalizedMessage() {
        // The cast requires an enum; the resource id is built from the constant and the SHORTNAME
        // kind.
        return new LocalizedMessage(LocalizationUtil.getEnumResourceId((Enum<?>) this, LocalizationUtil.SHORTNAME));
    }
}
