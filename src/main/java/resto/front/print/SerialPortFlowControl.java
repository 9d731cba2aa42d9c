/*
 * Flow-control choices for a serial port; the constructor discards its name argument.
 */
package resto.front.print;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SerialPortFlowControl implements LocalizableName {
    NONE("NONE"), HARDWARE("HARDWARE");

    SerialPortFlowControl(String name) {}
}
