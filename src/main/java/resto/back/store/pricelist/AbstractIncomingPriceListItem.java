/*
 * Holds the shared persistent state of an incoming price list item and the checks run on it. The
 * state is the product being priced, a container id, a cost price, an allowed deviation in percent
 * and a deleted flag. validateItem reports product types that may not appear in a price list.
 * isDeviatedPrice compares an actual price with the cost price under a chosen deviation action: it
 * uses a percentage rule when a cost price exists, and a simpler non-zero rule when it does not.
 */
package resto.back.store.pricelist;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.AllowableDeviationAction;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractIncomingPriceListItem extends Entity {

    /**
     * Типы продуктов, которые недопустимы в прайс-листе.
     */
    public static final Set<ProductType> FORBIDDEN_PRODUCT_TYPES = EnumSet.of(
            ProductType.OUTER, ProductType.SERVICE, ProductType.RATE, ProductType.MODIFIER
    );

    @DefaultBool(false)
    private boolean deleted = false;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product nativeProduct = null;

    @Updatable
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid containerId = null;

    /**
     * Base for the deviation check. It defaults to 0, and a null or zero cost price sends
     * isDeviatedPrice to its branch without percentages.
     */
    @DefaultNumber(0)
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal costPrice = null;

    /**
     * Allowed deviation in percent of the cost price, with a default of 10. It may be null, and
     * then the percentage branch of isDeviatedPrice never reports a deviation.
     */
    @DefaultNumber(10)
    @Updatable
    private BigDecimal allowablePriceDeviation;

    /**
     * Assigns a fresh Guid and leaves the required fields null until they are set.
     */
    protected AbstractIncomingPriceListItem() {
        super(Guid.next());
    }

    protected AbstractIncomingPriceListItem(
            @org.jetbrains.annotations.NotNull Product nativeProduct,
            @org.jetbrains.annotations.NotNull Guid containerId,
            @org.jetbrains.annotations.NotNull BigDecimal costPrice,
            BigDecimal allowablePriceDeviation
    ) {
        super(Guid.next());
        this.nativeProduct = nativeProduct;
        this.containerId = containerId;
        this.costPrice = costPrice;
        this.allowablePriceDeviation = allowablePriceDeviation;
    }

    /**
     * Проверка отдельной позиции на корректность.
     *
     * @param info объект с информацией о валидации.
     */
    public void validateItem(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Only the native product's type is checked. A forbidden type adds an error naming the
        // product and its localized type instead of throwing, so callers must inspect info
        // afterwards.
        ProductType nativeProductType = getNativeProduct().getType();
        if (FORBIDDEN_PRODUCT_TYPES.contains(nativeProductType)) {
            info.error(LocalizationUtil.getMessage(
                    RestoServerErrors.ProductOfTypeCannotBeUsedInPriceList,
                    getNativeProduct().getName(),
                    LocalizationUtil.getEnumName(nativeProductType)));
        }
    }

    public boolean isDeviatedPrice(
            @Nullable BigDecimal price,
            @org.jetbrains.annotations.NotNull AllowableDeviationAction deviationAction) {

        // A missing price is never treated as deviated, whatever the action.
        if (price == null) return false;

        BigDecimal deviation = null; // отклонение в процентах
        if (!DecimalUtils.isNullOrZero(getCostPrice())) {
            BigDecimal allowablePriceDeviation = getAllowablePriceDeviation();
            // The deviation is price times 100 divided by cost, minus 100. For example, a price of
            // 115 against a cost of 100 gives 11500 / 100 - 100 = 15, which exceeds an allowance
            // of 10.
            deviation = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(price.multiply(DecimalUtils.HUNDRED), getCostPrice())
                    .subtract(DecimalUtils.HUNDRED);
            switch (deviationAction) {
                case DISABLE_GREATER:
                    // Only prices above cost can trip this action. A price of 85 against a cost of
                    // 100 gives -15, which is not greater than 10, so it passes.
                    return allowablePriceDeviation != null && deviation.compareTo(allowablePriceDeviation) > 0;
                case DISABLE:
                case NOTIFY:
                    // These actions compare the absolute value, so with an allowance of 10 both 85
                    // (-15) and 115 (+15) count as deviated.
                    return allowablePriceDeviation != null && deviation.abs().compareTo(allowablePriceDeviation) > 0;
                case NOT_NOTIFY:
                    return false;
                default:
                    throw RestoException.format("Unsupported value of AllowableDeviationAction: %s.",
                        deviationAction);
            }
        } else if (!DecimalUtils.isZero(price)) {
            switch (deviationAction) {
                case DISABLE_GREATER:
                case DISABLE:
                case NOTIFY:
                    return true;
                case NOT_NOTIFY:
                    return false;
                default:
                    throw RestoException.format("Unsupported value of AllowableDeviationAction: %s.",
                        deviationAction);
            }
        } else
            return false;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Declared non-null even though the field starts as null after the no-arg constructor. Callers
     * rely on the value having been set before use.
     */
    @org.jetbrains.annotations.NotNull
    public Product getNativeProduct() {
        //noinspection ConstantConditions
        return nativeProduct;
    }

    public void setNativeProduct(@org.jetbrains.annotations.NotNull Product nativeProduct) {
        this.nativeProduct = nativeProduct;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getContainerId() {
        //noinspection ConstantConditions
        return containerId;
    }

    public void setContainerId(@org.jetbrains.annotations.NotNull Guid containerId) {
        this.containerId = containerId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getCostPrice() {
        //noinspection ConstantConditions
        return costPrice;
    }

    public void setCostPrice(@org.jetbrains.annotations.NotNull BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    public BigDecimal getAllowablePriceDeviation() {
        return allowablePriceDeviation;
    }

    public void setAllowablePriceDeviation(BigDecimal allowablePriceDeviation) {
        this.allowablePriceDeviation = allowablePriceDeviation;
    }
}
