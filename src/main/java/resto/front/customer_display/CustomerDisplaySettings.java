/*
 * Holds the display options shared by every model, namely brightness, idle delay and idle text, on
 * top of the base device settings' autorun flag. Equality and hashing cover these fields plus
 * those of the superclass. The getClass match means settings of different model classes never
 * compare equal.
 */
package resto.front.customer_display;

import java.util.Objects;

import resto.db.DataClass;
import resto.devices.agent.DeviceSettings;

@DataClass
public class CustomerDisplaySettings extends DeviceSettings {
    int brightness;
    int idleTimeMillis;
    String idleText;

    public CustomerDisplaySettings() {
    }

    public CustomerDisplaySettings(boolean autorun, int brightness, int idleTimeMillis, String idleText) {
        super(autorun);
        this.brightness = brightness;
        this.idleTimeMillis = idleTimeMillis;
        this.idleText = idleText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CustomerDisplaySettings that = (CustomerDisplaySettings) o;
        return brightness == that.brightness &&
                idleTimeMillis == that.idleTimeMillis &&
                Objects.equals(idleText, that.idleText);
    }

    @Override
    public int hashCode() {
        // Includes super.hashCode() because equals also requires equality at the superclass level,
        // so equal objects hash alike.
        return Objects.hash(super.hashCode(), brightness, idleTimeMillis, idleText);
    }
}
