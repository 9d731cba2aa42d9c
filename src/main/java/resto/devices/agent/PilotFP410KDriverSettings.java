/*
 * Settings for the PilotFP410K driver: the inherited run status plus one serial port number.
 * Equality and hashing combine the base-class state with that port number.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class PilotFP410KDriverSettings extends DeviceSettings {

    int portNumber;

    protected PilotFP410KDriverSettings() {
    }

    public PilotFP410KDriverSettings(boolean runStatus, int portNumber) {
        super(runStatus);
        this.portNumber = portNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Because getClass() is checked first, a subclass instance is never equal to this class,
        // even with the same port.
        if (!super.equals(o)) return false;
        PilotFP410KDriverSettings that = (PilotFP410KDriverSettings) o;
        return portNumber == that.portNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber);
    }
}
