/*
 * Persisted payment method entity with a short name, a system flag that has no setter, and five
 * category flags: cash, non-cash, prepay, postpay and consideration. validate requires that at
 * most one flag is set, and each setter wraps its assignment between updating() and update().
 */
package resto.front.payment;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PaymentMethod extends LocalizableNamePersistedEntity implements Validatable {

    private String shortName;
    private boolean system;

    private boolean cash;
    private boolean nonCash;
    private boolean prepay;
    private boolean postpay;
    private boolean consideration;

    /**
     * Leaves every field at its Java default: a null short name and all flags false.
     */
    public PaymentMethod() {
    }

    public PaymentMethod(@NotNull Guid id,
                         @NotNull String name,
                         boolean system,
                         @NotNull String shortName) {
        // The system flag can only be given here or in the constructor below, since no setter
        // changes it.
        super(id, name);
        this.system = system;
        this.shortName = shortName;
    }

    public PaymentMethod(@NotNull Guid id,
                         @NotNull LocalizedMessages name,
                         boolean system,
                         @NotNull String shortName) {
        super(id, name);
        this.system = system;
        this.shortName = shortName;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // Counts the set flags; zero or one passes, while more adds one error to info without
        // throwing or clearing any flag. Example: cash and prepay both true give a count of 2 and
        // an error message listing all five values.
        int flagCount = 0;
        if (isCash()) flagCount++;
        if (isNonCash()) flagCount++;
        if (isPrepay()) flagCount++;
        if (isPostpay()) flagCount++;
        if (isConsideration()) flagCount++;
        if (flagCount > 1) {
            info.error(String.format("Payment method %s may belong at most one of five groups. Current: cash(%s), noncash(%s), " +
                            "prepay(%s), postpay(%s), consideration(%s)", getName(),
                    cash, nonCash, prepay, postpay, consideration));
        }
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        updating();
        this.shortName = shortName;
        update();
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isCash() {
        return cash;
    }

    public void setCash(boolean cash) {
        updating();
        this.cash = cash;
        update();
    }

    public boolean isNonCash() {
        return nonCash;
    }

    public void setNonCash(boolean nonCash) {
        updating();
        this.nonCash = nonCash;
        update();
    }

    public boolean isPrepay() {
        return prepay;
    }

    public void setPrepay(boolean prepay) {
        updating();
        this.prepay = prepay;
        update();
    }

    public boolean isPostpay() {
        return postpay;
    }

    public void setPostpay(boolean postpay) {
        updating();
        this.postpay = postpay;
        update();
    }

    public boolean isConsideration() {
        return consideration;
    }

    public void setConsideration(boolean consideration) {
        updating();
        this.consideration = consideration;
        update();
    }

}
