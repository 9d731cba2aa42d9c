/*
 * Holds the settings for an OPOS register driver: a register name plus two payment identifiers,
 * one for cash and one for card, on top of the shared DeviceSettings state. Two objects are equal
 * only when they have the same concrete class, the base-class state matches, and all three strings
 * match, with null matching null.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class OPOSRegisterDriverSettings extends DeviceSettings {

    String registerName;
    String cashPaymentId;
    String cardPaymentId;

    protected OPOSRegisterDriverSettings() {
    }

    /**
     * Sets only the three strings. Base-class state is left to DeviceSettings' no-argument
     * constructor, because no run status is passed on.
     */
    public OPOSRegisterDriverSettings(String name, String cashPayment, String cardPayment) {
        this.registerName = name;
        this.cashPaymentId = cashPayment;
        this.cardPaymentId = cardPayment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The base-class comparison runs before the own fields, so the run state and other
        // inherited settings count towards equality. hashCode mixes in super.hashCode() for the
        // same reason.
        if (!super.equals(o)) return false;
        OPOSRegisterDriverSettings that = (OPOSRegisterDriverSettings) o;
        return Objects.equals(registerName, that.registerName)
                && Objects.equals(cashPaymentId, that.cashPaymentId)
                && Objects.equals(cardPaymentId, that.cardPaymentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), registerName, cashPaymentId, cardPaymentId);
    }
}
