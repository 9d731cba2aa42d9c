package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.front.print.ConnectionInterface;

/**
 * Shtrih settings. connectionInterface selects between the COM and LAN host fields.
 */
@DataClass
public class ShtrihDriverSettings extends DeviceSettings {

    /** Интерфейс подключения устройства. */
    ConnectionInterface connectionInterface;

    /** Номер COM-порта для подключения Shtrih. */
    int portNumber;

    /** Скорость обмена данными в бит/с. <b>COM-порт должен использовать 8 N 1. */
    int baudRate;

    /** Сетевой адрес для подключения фискального регистратора через LAN-клиент. */
    @DefaultString("")
    String hostAddress;

    /** Сетевой порт для подключения фискального регистратора через LAN-клиент. */
    int hostPort;

    /** Пароль системного администратора. Обычно 30. */
    @DefaultNumber(30)
    int password;

    /** Опции ККМ с денежным ящиком. */
    @DefaultNumber(0)
    int drawerOptions;

    /** Опции ККМ с бумагой для слип-чеков. */
    @DefaultNumber(0)
    int useSlipDoc;

    /** Версия протокола формата взаимодействия с ОФД. */
    String ofdProtocolVersion;

    /**
     * Default line width for font 0 is 36. As with the other annotated defaults, a constructed
     * object starts at 0.
     */
    @DefaultNumber(36)
    private int font0Width;

    protected ShtrihDriverSettings() {
    }

    /**
     * The host fields, the protocol version and font0Width are left at Java defaults by this
     * constructor.
     */
    public ShtrihDriverSettings(
            boolean runStatus,
            int portNumber, int baudRate,
            int password, int drawerOptions, int useSlipDoc) {
        super(runStatus);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
        this.password = password;
        this.drawerOptions = drawerOptions;
        this.useSlipDoc = useSlipDoc;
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
        ShtrihDriverSettings that = (ShtrihDriverSettings) o;
        // The password is part of equality, so settings that differ only by password are unequal.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                hostPort == that.hostPort &&
                password == that.password &&
                drawerOptions == that.drawerOptions &&
                useSlipDoc == that.useSlipDoc &&
                font0Width == that.font0Width &&
                connectionInterface == that.connectionInterface &&
                Objects.equals(hostAddress, that.hostAddress) &&
                Objects.equals(ofdProtocolVersion, that.ofdProtocolVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), connectionInterface, portNumber, baudRate, hostAddress, hostPort, password, drawerOptions, useSlipDoc, ofdProtocolVersion, font0Width);
    }
}
