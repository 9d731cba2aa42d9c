/*
 * Lists the three kinds a numeric external setting can have, INTEGER, DECIMAL and AMOUNT, each
 * with a localizable name.
 */
package resto.devices.agent;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * See {@link ExternalDeviceNumberSetting}
 */
@DataClassEntityField
public enum ExternalDeviceNumberSettingKind implements LocalizableName {
    INTEGER("Целое"), DECIMAL("Дробное"), AMOUNT("Количество");

    ExternalDeviceNumberSettingKind(String name) {}
}
