/*
 * Settings for the Posnet driver. The fiscal register is reached either over a COM port (port and
 * baud) or a LAN host and port, as selected by connectionInterface. The settings also carry a cash
 * number, a code page and nested customer-display settings. equals and hashCode include all of
 * these plus the inherited state.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultString;
import resto.front.print.ConnectionInterface;

@DataClass
public class PosnetDriverSettings extends DeviceSettings {

    /**
     * Not set by any constructor, so it is 0 unless assigned elsewhere.
     */
    int cashNumber;

    /** Интерфейс подключения устройства. */
    ConnectionInterface connectionInterface;

    /** Номер COM-порта для подключения Posnet/Ingenico. */
    int portNumber;

    /** Скорость обмена данными в бит/с. <b>COM-порт должен использовать 8 N 1. */
    int baudRate;

    /** Сетевой адрес для подключения фискального регистратора через LAN-клиент. */
    String hostAddress;

    /** Сетевой порт для подключения фискального регистратора через LAN-клиент. */
    int hostPort;

    /**
     * The storage default is an empty string, but an instance made with new starts with null here.
     */
    @DefaultString("")
    private String codePage;

    /**
     * Compared through Objects.equals, so equality of two settings objects depends on
     * InternalCustomerDisplaySettings' own equals. Null matches only null.
     */
    InternalCustomerDisplaySettings customerDisplaySettings;

    protected PosnetDriverSettings() {
    }

    /**
     * Only run status, port and baud are set. connectionInterface, hostAddress, codePage and
     * customerDisplaySettings stay null, and cashNumber and hostPort stay 0.
     */
    public PosnetDriverSettings(boolean runStatus, int portNumber, int baudRate) {
        super(runStatus);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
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
        PosnetDriverSettings that = (PosnetDriverSettings) o;
        // An enum is compared with ==, and strings and the nested settings with Objects.equals, so
        // null on both sides counts as equal.
        return cashNumber == that.cashNumber &&
                portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                hostPort == that.hostPort &&
                connectionInterface == that.connectionInterface &&
                Objects.equals(hostAddress, that.hostAddress) &&
                Objects.equals(codePage, that.codePage) &&
                Objects.equals(customerDisplaySettings, that.customerDisplaySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), cashNumber, connectionInterface, portNumber, baudRate, hostAddress, hostPort, codePage, customerDisplaySettings);
    }
}
