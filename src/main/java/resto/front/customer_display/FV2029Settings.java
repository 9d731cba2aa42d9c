/*
 * Extends the common display settings with FV2029-specific options: port type and number, baud
 * rate, command set, code page, and whether the idle text scrolls.
 */
package resto.front.customer_display;

import resto.db.DataClass;

@DataClass
public class FV2029Settings extends CustomerDisplaySettings {
    String portType;
    int portNumber;
    int baudRate;
    String commandSet;
    String codePage;
    boolean scrollIdleText;

    public FV2029Settings() {
    }

    /**
     * The first four arguments go to CustomerDisplaySettings; the rest belong to this model only.
     */
    public FV2029Settings(boolean autorun, int brightness, int idleTimeMillis, String idleText, String portType, int portNumber, int baudRate, String commandSet, String codePage, boolean scrollIdleText) {
        super(autorun, brightness, idleTimeMillis, idleText);
        this.portType = portType;
        this.portNumber = portNumber;
        this.baudRate = baudRate;
        this.commandSet = commandSet;
        this.codePage = codePage;
        this.scrollIdleText = scrollIdleText;
    }
}
