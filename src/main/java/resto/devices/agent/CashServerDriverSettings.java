/*
 * Driver settings with no fields of their own beyond DeviceSettings.
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public class CashServerDriverSettings extends DeviceSettings {

    protected CashServerDriverSettings() {
    }
}
