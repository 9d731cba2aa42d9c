/*
 * Discount type configuration for discount cards: a percentage, a mode with a sum, per-category
 * percentages, printing options, a minimum order sum and a priority. The public constructors save
 * immediately. Most setters wrap their change in updating and update. The sign of percent decides
 * whether the type counts as a discount or an increase. getDriver looks up the discount device
 * that serves such cards.
 */
package resto.front.card;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.db.Updatable;
import resto.front.order.discount.DiscountCardDriver;
import resto.front.order.discount.DiscountDevice;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.IDiscountDriver;
import resto.localization.LocalizedMessages;

@DataClass
public class DiscountCardType extends DiscountType {

    @SuppressWarnings("UnusedDeclaration")
    @DefaultNumber(0)
    @Updatable
    private BigDecimal percent;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue comment = new LocalizableValue("");

    @DefaultNumber(4)
    @Updatable
    private int numOfPrintedDigits = 4;

    @DefaultBool(false)
    @Updatable
    private boolean isCategorisedDiscount;

    @DefaultBool(true)
    @Updatable
    private boolean printDetailedInPrecheque = true;

    @SuppressWarnings("UnusedDeclaration")
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Map<ProductCategory, BigDecimal> categoryToPercent = new HashMap<>();

    @DefaultBool(false)
    @Updatable
    private boolean isIikoCard51Discount;
    /**
     * Приоритет применения скидки
     */
    @DefaultNull
    @Updatable
    private Integer applicationPriority;

    @SuppressWarnings("UnusedDeclaration")
    @DefaultBool(false)
    @Updatable
    private boolean canBeAppliedSelectively;

    @Updatable
    @DefaultNull
    private BigDecimal minOrderSum;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    @SuppressWarnings("unused")
    private DiscountCardMode mode = DiscountCardMode.PERCENT;

    @SuppressWarnings("unused")
    @DefaultNumber(0)
    @Updatable
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum = BigDecimal.ZERO;

    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected DiscountCardType() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public DiscountCardType(Guid id, String name, BigDecimal percent) {
        super(id, name);
        // percent must be non-null for isDiscount and isIncrease, which call signum on it.
        this.percent = percent;
        save();
    }

    public DiscountCardType(Guid id, LocalizedMessages nameResourceId, BigDecimal percent) {
        super(id, nameResourceId);
        this.percent = percent;
        save();
    }

    public int getNumOfPrintedDigits() {
        return numOfPrintedDigits;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setNumOfPrintedDigits(int numOfPrintedDigits) {
        updating();
        this.numOfPrintedDigits = numOfPrintedDigits;
        update();
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public String getCommentLocal() {
        return comment.getValue();
    }

    public void setComment(@org.jetbrains.annotations.NotNull LocalizableValue commentValue) {
        updating();
        // Wraps the given value in a new LocalizableValue, whereas setCommentLocal edits the
        // custom value of the existing object in place.
        comment = new LocalizableValue(commentValue);
        update();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCommentLocal(@Nullable String comment) {
        updating();
        this.comment.setCustomValue(comment);
        update();
    }

    @Override
    public boolean isDiscount() {
        // A positive percent such as 10 counts as a discount and a negative one such as -5 as an
        // increase; zero makes both isDiscount and isIncrease false.
        return percent.signum() > 0;
    }

    @Override
    public boolean isIncrease() {
        return percent.signum() < 0;
    }

    public boolean isCategorisedDiscount() {
        return isCategorisedDiscount;
    }

    public void setCategorisedDiscount(boolean categorisedDiscount) {
        updating();
        isCategorisedDiscount = categorisedDiscount;
        update();
    }

    public boolean isPrintDetailedInPrecheque() {
        return printDetailedInPrecheque;
    }

    public void setPrintDetailedInPrecheque(boolean printDetailedInPrecheque) {
        updating();
        this.printDetailedInPrecheque = printDetailedInPrecheque;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<ProductCategory, BigDecimal> getCategoryToPercent() {
        return categoryToPercent;
    }

    public void setCategoryToPercent(@org.jetbrains.annotations.NotNull Map<ProductCategory, BigDecimal> categoryToPercent) {
        updating();
        this.categoryToPercent = categoryToPercent;
        update();
    }

    @Override
    public IDiscountDriver getDriver() {
        // Scans every DiscountDevice from the EntityManager in the order getAll yields them, skips
        // deleted ones, and returns the first whose driver is a DiscountCardDriver; returns null
        // when none matches.
        for (DiscountDevice device : RestoServiceLocator.get(EntityManager.class).getAll(DiscountDevice.class)) {
            if (device.isDeleted()) continue;
            if (device.getDriver() instanceof DiscountCardDriver) {
                return device;
            }
        }
        return null;
    }

    @Override
    public String getTypeName() {
        // This name differs from DiscountCard.CARD_TYPE, which is "Discount".
        return "DiscountCard";
    }

    public void setPercent(BigDecimal percent) {
        updating();
        this.percent = percent;
        update();
    }

    public boolean isCanBeAppliedSelectively() {
        return canBeAppliedSelectively;
    }

    public void setCanBeAppliedSelectively(boolean canBeAppliedSelectively) {
        updating();
        this.canBeAppliedSelectively = canBeAppliedSelectively;
        update();
    }

    public BigDecimal getMinOrderSum() {
        return minOrderSum;
    }

    public void setMinOrderSum(BigDecimal minOrderSum) {
        updating();
        this.minOrderSum = minOrderSum;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public DiscountCardMode getMode() {
        return mode;
    }

    @SuppressWarnings("unused")
    public void setMode(@org.jetbrains.annotations.NotNull DiscountCardMode mode) {
        this.mode = mode;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @SuppressWarnings("unused")
    public boolean isIikoCard51Discount() {
        return isIikoCard51Discount;
    }

    @SuppressWarnings("unused")
    public void setIikoCard51Discount(boolean iikoCard51Discount) {
        isIikoCard51Discount = iikoCard51Discount;
    }
}
