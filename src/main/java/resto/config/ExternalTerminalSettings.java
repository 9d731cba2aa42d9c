/*
 * Holds the payment types and cooking place type for an external terminal as a persisted,
 * root-cached entity. The cash payment type is marked required; the card payment type and cooking
 * place type may be null. Each setter wraps its field write between updating() and update().
 * getCookingPlaceTypeStrict is the accessor for callers that cannot proceed without a cooking
 * place type.
 */
package resto.config;

import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.front.payment.PaymentType;

/**
 * Defines settings for external terminal.
 *
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class ExternalTerminalSettings extends PersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentType cashPaymentType;

    @Nullable
    private PaymentType cardPaymentType;

    @Nullable
    private CookingPlaceType cookingPlaceType;

    /**
     * The no-argument constructor leaves all three fields null.
     */
    protected ExternalTerminalSettings() {
        cashPaymentType = null;
        cardPaymentType = null;
    }

    public ExternalTerminalSettings(
            @org.jetbrains.annotations.NotNull User cashier,
            @org.jetbrains.annotations.NotNull PaymentType cashPaymentType,
            @Nullable PaymentType cardPaymentType,
            @Nullable CookingPlaceType cookingPlaceType) {
        // Each new settings object gets a freshly generated Guid as its identity. The cashier
        // argument is not stored.
        super(Guid.next());

        this.cashPaymentType = cashPaymentType;
        this.cardPaymentType = cardPaymentType;
        this.cookingPlaceType = cookingPlaceType;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentType getCashPaymentType() {
        return cashPaymentType;
    }

    public void setCashPaymentType(@org.jetbrains.annotations.NotNull PaymentType cashPaymentType) {
        // Keep the assignment between updating() and update(). The other setters follow the same
        // order.
        updating();
        this.cashPaymentType = cashPaymentType;
        update();
    }

    @Nullable
    public PaymentType getCardPaymentType() {
        return cardPaymentType;
    }

    public void setCardPaymentType(@Nullable PaymentType cardPaymentType) {
        updating();
        this.cardPaymentType = cardPaymentType;
        update();
    }

    @Nullable
    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    @org.jetbrains.annotations.NotNull
    public CookingPlaceType getCookingPlaceTypeStrict() {
        // Objects.requireNonNull throws NullPointerException when no cooking place type is set.
        // The message includes this entity's toString output.
        return Objects.requireNonNull(getCookingPlaceType(),
                "Default cooking place type for external products not set: " + this);
    }

    public void setCookingPlaceType(@Nullable CookingPlaceType cookingPlaceType) {
        updating();
        this.cookingPlaceType = cookingPlaceType;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Appends the three settings in brackets after whatever the base class produces.
        String baseInfo = super.toStringOverride();
        return baseInfo + "[cashPaymentType=" + cashPaymentType + ", cardPaymentType=" + cardPaymentType + ", cookingPlaceType=" + cookingPlaceType + ']';
    }
}
