package resto.front.order;

import java.math.BigDecimal;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.front.card.AuthData;
import resto.front.order.discount.DiscountItemStatus;
import resto.front.order.discount.DiscountType;

/**
 * Инкапсулирует процент коррекции (скидки или накрутки).
 */
@DataClassEntityField
abstract public class OrderSumCorrection {

    /**
     * A null percent reads as zero through getPercent.
     */
    private BigDecimal percent;

    private AuthData authData;

    @NotNull
    private Boolean manual = false;

    /**
     * Stored as a reference to the type entity rather than embedded.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    public DiscountType type;

    private DiscountItemStatus status = DiscountItemStatus.NEW;

    protected OrderSumCorrection() { }

    protected OrderSumCorrection(BigDecimal percent) {
        this.percent = percent;
    }

    protected OrderSumCorrection(BigDecimal percent, AuthData authData, @Nullable DiscountType type) {
        this.percent = percent;
        this.authData = authData;
        this.type = type;
    }

    public DiscountItemStatus getStatus() {
        return status;
    }

    public void setStatus(DiscountItemStatus status) {
        this.status = status;
    }

    public BigDecimal getPercent() {
        return percent != null ? percent :  BigDecimal.ZERO;
    }

    public AuthData getAuthData() {
        return authData;
    }

    public boolean isManual() {
        return manual;
    }

    public DiscountType getType() {
        return type;
    }

    /**
     * Gets the visible or empty name of the discount in terminal session locale.
     * If null or empty name is defined in repository it will be replaced with empty name.
     *
     * @return The visible or empty name of the discount in terminal session locale.
     */
    @NotNull
    public String getTypeShortName() {
        //noinspection ConstantConditions
        return type != null ? (type.getShortNameLocal() != null ? type.getShortNameLocal() : "") : "";
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @Nullable
    public String getTypeIdString() {
        return getType() == null ? null : getType().getId().toString();
    }

    @Nullable
    public String getVisibleName() {
        return getType() == null ? null : getType().getName();
    }

    /**
     * Returns the corrected sum; subclasses decide whether the percent adds or subtracts.
     */
    public abstract BigDecimal apply(BigDecimal amount);

    public abstract boolean isDiscount();
}
