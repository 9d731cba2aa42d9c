/*
 * Adds only a device name to the common customer display settings and passes the shared values
 * through to the parent constructor.
 */
package resto.front.customer_display;

import resto.db.DataClass;

@DataClass
public class OposCustomerDisplaySettings extends CustomerDisplaySettings {

    String deviceName;

    public OposCustomerDisplaySettings() {
    }

    public OposCustomerDisplaySettings(boolean autorun, int brightness, int idleTimeMillis, String idleText, String deviceName) {
        super(autorun, brightness, idleTimeMillis, idleText);
        this.deviceName = deviceName;
    }
}
