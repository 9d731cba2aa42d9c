/*
 * Holds device settings keyed by port number and access key. The public constructor hands autorun
 * to DeviceSettings. Equality needs the exact same runtime class, equal inherited state, the same
 * port and an equal access key, and the hash is built from the same values.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class UnisystemDriverSettings extends DeviceSettings {

    int portNumber;
    String accessKey;

    protected UnisystemDriverSettings() {}

    public UnisystemDriverSettings(boolean autorun, int portNumber, String accessKey) {
        super(autorun);

        this.portNumber = portNumber;
        this.accessKey = accessKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UnisystemDriverSettings that = (UnisystemDriverSettings) o;
        // Objects.equals lets two null access keys compare as equal instead of throwing.
        return portNumber == that.portNumber &&
               Objects.equals(accessKey, that.accessKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, accessKey);
    }
}
