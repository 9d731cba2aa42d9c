/*
 * Settings for the Pirit fiscal-storage driver. The device can be reached through a serial port
 * (port and baud) or a network host and port, chosen by connectionInterface. The settings also
 * carry a taxation system, an OFD protocol version and print options: font width, font attribute
 * and code page. equals and hashCode cover every own field plus the inherited state, so changing
 * any setting changes equality.
 */
package resto.devices.agent;

import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.front.print.ConnectionInterface;
import resto.front.print.TaxationSystem;

@DataClass
public class PiritFnDriverSettings extends DeviceSettings {

    /** Интерфейс подключения устройства. */
    ConnectionInterface connectionInterface;

    /** Номер COM-порта для подключения Pirit. */
    private int portNumber;

    /** Скорость обмена данными в бит/с. <b>COM-порт должен использовать 8 N 1. */
    private int baudRate;

    /** Сетевой адрес для подключения фискального регистратора. */
    @DefaultString("")
    String hostAddress;

    /** Сетевой порт для подключения фискального регистратора. */
    @DefaultNumber(0)
    int hostPort;

    /** Система налогообложения. */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TaxationSystem taxationSystem = TaxationSystem.COMMON;

    /** Версия протокола формата взаимодействия с ОФД. */
    String ofdProtocolVersion;

    /**
     * Only the storage default is 44. An instance built with new keeps the Java default of 0 until
     * the field is set.
     */
    @DefaultNumber(44)
    private int font0Width;

    @DefaultNumber(0)
    private int font0Attribute;

    /**
     * The code page is kept as text, not as a number.
     */
    @DefaultString("866")
    private String codePage;

    protected PiritFnDriverSettings() {
    }

    /**
     * Sets only run status, port and baud. connectionInterface, hostAddress and ofdProtocolVersion
     * stay null, and hostPort, font0Width and font0Attribute stay 0. taxationSystem keeps its
     * initializer, COMMON.
     */
    public PiritFnDriverSettings(boolean runStatus, int portNumber, int baudRate) {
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
        PiritFnDriverSettings that = (PiritFnDriverSettings) o;
        // The enum fields are compared with ==, which is exact for enum constants and treats two
        // nulls as equal. Strings go through Objects.equals, so null matches null but not an empty
        // string.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                hostPort == that.hostPort &&
                font0Width == that.font0Width &&
                font0Attribute == that.font0Attribute &&
                connectionInterface == that.connectionInterface &&
                Objects.equals(hostAddress, that.hostAddress) &&
                taxationSystem == that.taxationSystem &&
                Objects.equals(ofdProtocolVersion, that.ofdProtocolVersion) &&
                Objects.equals(codePage, that.codePage);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the same ten own fields that equals compares, plus super.hashCode().
        // Equal objects therefore always hash alike.
        return Objects.hash(super.hashCode(), connectionInterface, portNumber, baudRate, hostAddress, hostPort, taxationSystem, ofdProtocolVersion, font0Width, font0Attribute, codePage);
    }
}
