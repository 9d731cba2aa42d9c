/*
 * Lists the kinds of counteragent used in accounting. Each constant takes a display string, and
 * the constructor derives a localization resource id from the constant itself through
 * LocalizationUtil.
 */
package resto.back.accounting;

import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum
CounteragentType implements LocalizableName{

    @SuppressWarnings("unused") NONE("Нет"),
    COUNTERAGENT("Все"),
    EMPLOYEE("C\u043e\u0442\u0440\u0443\u0434\u043d\u0438\u043a"),
    SUPPLIER("Поставщик"),
    CLIENT("Гость"),
    INTERNAL_SUPPLIER("Внутренний поставщик");

    private final String fakeNameResId;

    CounteragentType(final String name) {
        fakeNameResId = LocalizationUtil.getEnumNameResId(this);
    }
}
