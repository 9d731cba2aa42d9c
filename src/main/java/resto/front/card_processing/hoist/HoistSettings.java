/*
 * Device settings type that adds no fields to DeviceSettings.
 */
package resto.front.card_processing.hoist;

import resto.db.DataClass;
import resto.devices.agent.DeviceSettings;

@DataClass
public class HoistSettings extends DeviceSettings {
    protected HoistSettings() {
    }
}
