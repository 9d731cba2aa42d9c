/*
 * Settings for a scale driver. It can use a port (number, speed, timeout), a TCP address, or a UDP
 * local and remote port pair. The settings also carry a scale name, code page, password,
 * stabilisation time, label description width, price format and a numeric driver selector.
 * Equality and hashing cover all fifteen own fields plus the inherited state.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class ScaleDriverSettings extends DeviceSettings {
    String portType;
    String scaleName;
    int portNumber;
    int baudRate;
    String codePage;
    String address;
    int remoteTcpPort;
    int localUdpPort;
    int remoteUdpPort;
    /**
     * The password is part of equals and hashCode, so two settings that differ only in it are not
     * equal.
     */
    String password;
    int portTimeoutInMs;
    int timeStableInMs;
    int labelDescriptionWidth;
    String priceFormat;
    /**
     * The driver is picked by an integer, with no range check here.
     */
    int    driver;

    /**
     * This is the only constructor. Strings start as null and numbers as 0 until they are set.
     */
    protected ScaleDriverSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;
        ScaleDriverSettings that = (ScaleDriverSettings) o;
        // The integer fields are compared first, then the string fields with Objects.equals, where
        // null equals only null.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                remoteTcpPort == that.remoteTcpPort &&
                localUdpPort == that.localUdpPort &&
                remoteUdpPort == that.remoteUdpPort &&
                portTimeoutInMs == that.portTimeoutInMs &&
                timeStableInMs == that.timeStableInMs &&
                labelDescriptionWidth == that.labelDescriptionWidth &&
                driver == that.driver &&
                Objects.equals(portType, that.portType) &&
                Objects.equals(scaleName, that.scaleName) &&
                Objects.equals(codePage, that.codePage) &&
                Objects.equals(address, that.address) &&
                Objects.equals(password, that.password) &&
                Objects.equals(priceFormat, that.priceFormat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portType, scaleName, portNumber, baudRate, codePage, address, remoteTcpPort, localUdpPort, remoteUdpPort, password, portTimeoutInMs, timeStableInMs, labelDescriptionWidth, priceFormat, driver);
    }
}
