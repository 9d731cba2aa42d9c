/*
 * Per-terminal logistics entry stored in the LogisticsSettings item collection, pairing a delivery
 * terminal with an enable flag and a free-text address.
 */
package resto.front.deliveryLogistics;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.Updatable;
import resto.devices.Terminal;

@DataClassEntityField
public class LogisticsSettingsItem {

    /**
     * Включена ли возможность печатати маршрутые листы из этого терминала
     */
    @Updatable
    @DefaultBool (false)
    private boolean isEnabled = false;

    /**
     * Привязанный терминал
     */
    @Updatable
    @NotNull
    private Terminal deliveryTerminal;

    /**
     * Has no null checks, so null is stored and returned as given.
     */
    @Updatable
    private String address;

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @NotNull
    public Terminal getDeliveryTerminal() {
        // The field has no initializer, so this throws IllegalStateException for any item whose
        // terminal was never set.
        final Terminal deliveryTerminal = this.deliveryTerminal;
        if (deliveryTerminal == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/deliveryLogistics/LogisticsSettingsItem", "getDeliveryTerminal"));
        }
        return deliveryTerminal;
    }

    public void setDeliveryTerminal(@NotNull Terminal deliveryTerminal) {
        // Rejects null with IllegalArgumentException, so the terminal stays non-null once it has
        // been assigned.
        if (deliveryTerminal == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "deliveryTerminal", "resto/front/deliveryLogistics/LogisticsSettingsItem", "setDeliveryTerminal"));
        }
        this.deliveryTerminal = deliveryTerminal;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
