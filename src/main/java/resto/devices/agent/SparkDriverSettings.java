/*
 * Settings for the Spark driver: a COM port and baud rate, a cash number, an access key, a print
 * font width, a restaurant print option and the id of the register that handles prepayment. equals
 * and hashCode include all seven own fields plus the inherited state, so a change in any of them
 * changes equality.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.front.print.RestaurantPrintOption;

@DataClass
public class SparkDriverSettings extends DeviceSettings {

    /** Номер COM-порта для подключения Spark. */
    int portNumber;

    /** Скорость обмена данными в бит/с. <b>COM-порт должен использовать 8 N 1. */
    int baudRate;

    int cashNumber;

    /** Пароль администратора торговой системы для авторизации в библиотеке ККМ. */
    String accessKey;

    /**
     * The storage default is 35, but an instance made with new starts at 0.
     */
    @DefaultNumber(35)
    private int font0Width;

    RestaurantPrintOption restaurantPrintOption;

    /** Номер регистратора, через который проходит предоплата. */
    String prepayRegisterId;

    protected SparkDriverSettings() {
    }

    /**
     * Sets the run status, port, cash number and access key. baudRate and font0Width stay 0, and
     * restaurantPrintOption and prepayRegisterId stay null.
     */
    public SparkDriverSettings(boolean runStatus, int portNumber, int cashNumber, String accessKey) {
        super(runStatus);
        this.portNumber = portNumber;
        this.cashNumber = cashNumber;
        this.accessKey = accessKey;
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
        SparkDriverSettings that = (SparkDriverSettings) o;
        // The access key takes part in equality, so two settings differing only in the key are not
        // equal.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                cashNumber == that.cashNumber &&
                font0Width == that.font0Width &&
                Objects.equals(accessKey, that.accessKey) &&
                restaurantPrintOption == that.restaurantPrintOption &&
                Objects.equals(prepayRegisterId, that.prepayRegisterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate, cashNumber, accessKey, font0Width, restaurantPrintOption, prepayRegisterId);
    }
}
