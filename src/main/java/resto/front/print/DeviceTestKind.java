/*
 * Selects which test a device runs, either the standard test or a calibration print;
 * ExecuteDeviceTestTask carries it.
 */
package resto.front.print;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeviceTestKind implements LocalizableName {
    DEFAULT("Стандартный тест"),
    PRINT_RECTANGLE_CALIBRATION("Калибровочная печать");

    private DeviceTestKind(final String name) {
    }

}
