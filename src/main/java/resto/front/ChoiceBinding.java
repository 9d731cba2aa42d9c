/*
 * Describes how a modifier, either a single product or a product group, is bound with amount
 * limits, and checks that those limits agree. validateParams first checks that the minimum and
 * maximum are non-negative and in order, stopping at the first such failure. It then applies child
 * rules when a parent binding is given and single rules otherwise. The child rules change with the
 * parent's childModifiersHaveMinMaxRestrictions flag. Problems go to factory.error keyed by field
 * name rather than being thrown, so one call can report several of them.
 */
package resto.front;

import com.google.common.collect.Range;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Updatable;
import resto.protocol.RestApiError;
import resto.protocol.RestApiV3ErrorInfo;

/**
 * A binding whose childModifiers hold nested bindings of the same type, each validated against
 * this one as its parent.
 */
@DataClassEntityField
public class ChoiceBinding extends AbstractChoiceBinding<ChoiceBinding> {

    /**
     * The validation ties this to required: it must be 0 when required is false and at least 1
     * when required is true.
     */
    @Updatable
    private int minimumAmount = 0;  // Если элемент - группа, то мин. число обязательных дочерних модификаторов. 0 - не обязательно, 1 и более - обязательно.
    /**
     * With the defaults min 0 and max 1, a single binding's default amount must be 0 or 1 to pass
     * the range check.
     */
    @Updatable
    private int maximumAmount = 1;

    @Updatable
    @DefaultBool(false)
    private boolean hideIfDefaultAmount; // Скрывать, если выбрано количество по умолчанию.
    /**
     * Stored apart from minimumAmount, but isRequired and both validation paths read the two
     * together.
     */
    @DefaultBool(false)
    private boolean required; // Обратная совместимость с minimumAmount.
    /**
     * On a parent, this flag picks which rule set validateAsChild applies to its children. Both
     * validation paths report an error when it is set on the binding being checked itself.
     */
    @DefaultBool(false)
    private boolean childModifiersHaveMinMaxRestrictions;

    @Updatable
    @DefaultBool(false)
    private boolean splittable;

    @Updatable
    @DefaultNull
    private List<ChoiceBinding> childModifiers;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ChoiceBinding() {
    }

    /**
     * Leaves minimumAmount at 0 and maximumAmount at 1, so passing required = true fails
     * validation until minimumAmount is raised to 1 or more.
     */
    public ChoiceBinding(ProductTreeEntity choice, boolean required) {
        super(choice);
        this.required = required;
    }

    public void validateParams(@NotNull RestApiV3ErrorInfo factory, @Nullable ChoiceBinding parent) {
        // Returning here keeps the later range checks from running on bounds that make no sense.
        if (minimumAmount < 0 || maximumAmount < 0) {
            factory.error("minimumAmount", key -> RestApiError.back(key).format("minimumAmount or maximumAmount is negative"));
            return;
        }
        if (minimumAmount > maximumAmount) {
            // For example, min 2 and max 1 gives this one error, and the child and single checks
            // are skipped.
            factory.error("minimumAmount", key -> RestApiError.back(key).format("minimumAmount is greater than maximumAmount: min:%d, max:%d", minimumAmount, maximumAmount));
            return;
        }

        // A non-null parent means this binding sits inside a group modifier's childModifiers.
        if (parent != null) {
            validateAsChild(factory, parent);
        } else {
            validateAsSingle(factory);
        }
    }

    private void validateAsChild(@NotNull RestApiV3ErrorInfo factory, @NotNull ChoiceBinding parent) {
        if (childModifiersHaveMinMaxRestrictions) {
            factory.error("childModifiersHaveMinMaxRestrictions", key -> RestApiError.back(key).format("only group modifiers could have child restrictions"));
        }
        // When the parent restricts children, each child keeps its own range. Its default amount
        // must lie within that range, and its free-of-charge amount may not exceed either the
        // parent's or its own maximum.
        if (parent.isChildModifiersHaveMinMaxRestrictions()) {
            // Guava's Range.closed rejects a lower bound above the upper one; validateParams has
            // already returned in that case, so this call is reached only with min <= max.
            if (!Range.closed(minimumAmount, maximumAmount).contains(getDefaultAmount())) {
                factory.error("defaultAmount", key -> RestApiError.back(key).format("defaultAmount:%d out of range: min:%d, max:%d", parent.getDefaultAmount(), parent.getMinimumAmount(), parent.getMaximumAmount()));
            }
            if (this.getFreeOfChargeAmount() > parent.getFreeOfChargeAmount()) {
                factory.error("freeOfChargeAmount", key -> RestApiError.back(key).format("freeOfChargeAmount:%s greater than parent freeOfChargeAmount:%s", this.getFreeOfChargeAmount(), parent.getFreeOfChargeAmount()));
            }
            if (this.getFreeOfChargeAmount() > this.maximumAmount) {
                factory.error("freeOfChargeAmount", key -> RestApiError.back(key).format("freeOfChargeAmount:%d greater than maximumAmount:%d", this.getFreeOfChargeAmount(), this.maximumAmount));
            }
            // For example, required true with min 0, or required false with min 1, both give this
            // error.
            if ((required && minimumAmount < 1) || (!required && minimumAmount != 0)) {
                factory.error("minimumAmount", key -> RestApiError.back(key).format("for required modifiers minimumAmount should >= 1, for not required minimumAmount = 0: required:%s, minimumAmount:%d ", required, minimumAmount));
            }
        } else {
            // When the parent does not restrict children, a child has no range of its own, shares
            // the parent's free-of-charge amount and cannot be required.
            if (minimumAmount != 0 || maximumAmount != 0) {
                factory.error(null, key -> RestApiError.back(key).format("minimumAmount and maximumAmount expected 0"));
            }
            // Compared with equals, so the two free-of-charge amounts must match by value.
            if (!parent.getFreeOfChargeAmount().equals(this.getFreeOfChargeAmount())) {
                factory.error("freeOfChargeAmount", key -> RestApiError.back(key).format("freeOfChargeAmount should be equal with freeOfChargeAmount in parent"));
            }
            if (required) {
                factory.error("required", key -> RestApiError.back(key).format("required should be false for disabled childModifiersHaveMinMaxRestrictions in parent"));
            }
        }
    }

    private void validateAsSingle(@NotNull RestApiV3ErrorInfo factory) {
        // For example, min 0, max 2 and default 3 give this error.
        if (!Range.closed(minimumAmount, maximumAmount).contains(getDefaultAmount())) {
            factory.error("defaultAmount", key -> RestApiError.back(key).format("defaultAmount:%s out of range: min:%d, max:%d", getDefaultAmount(), minimumAmount, maximumAmount));
        }
        if (this.getFreeOfChargeAmount() > this.maximumAmount) {
            factory.error("freeOfChargeAmount", key -> RestApiError.back(key).format("freeOfChargeAmount:%d greater than maximumAmount:%d", this.getFreeOfChargeAmount(), this.maximumAmount));
        }
        if (childModifiersHaveMinMaxRestrictions) {
            factory.error("childModifiersHaveMinMaxRestrictions", key -> RestApiError.back(key).format("only group modifiers could have child restrictions"));
        }
        // Hiding at default amount is accepted only on bindings validated as children.
        if (hideIfDefaultAmount) {
            factory.error("hideIfDefaultAmount", key -> RestApiError.back(key).format("hideIfDefaultAmount should be disabled is single modifier"));
        }
        if ((required && minimumAmount < 1) || (!required && minimumAmount != 0)) {
            factory.error("minimumAmount", key -> RestApiError.back(key).format("for required modifiers minimumAmount should >= 1, for not required minimumAmount = 0:required:%s, minimumAmount:%d ", required, minimumAmount));
        }
    }

    /**
     * True if either the legacy flag is set or minimumAmount is positive; for example, required
     * false with min 2 still returns true.
     */
    public boolean isRequired() {
        // Обратная совместимость.
        return required || minimumAmount > 0;
    }

    public int getMinimumAmount() {
        return minimumAmount;
    }

    public int getMaximumAmount() {
        return maximumAmount;
    }

    public boolean isHideIfDefaultAmount() {
        return hideIfDefaultAmount;
    }

    public void setHideIfDefaultAmount(boolean hideIfDefaultAmount) {
        this.hideIfDefaultAmount = hideIfDefaultAmount;
    }

    public void setMinimumAmount(int minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public void setMaximumAmount(int maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Nullable
    @Override
    public List<ChoiceBinding> getChildModifiers() {
        return childModifiers;
    }

    public void setChildModifiers(@Nullable List<ChoiceBinding> childModifiers) {
        this.childModifiers = childModifiers;
    }

    public boolean isChildModifiersHaveMinMaxRestrictions() {
        return childModifiersHaveMinMaxRestrictions;
    }

    public void setChildModifiersHaveMinMaxRestrictions(boolean childModifiersHaveMinMaxRestrictions) {
        this.childModifiersHaveMinMaxRestrictions = childModifiersHaveMinMaxRestrictions;
    }

    public boolean isSplittable() {
        return splittable;
    }

    public void setSplittable(boolean splittable) {
        this.splittable = splittable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // getClass comparison means an instance of a subclass never equals a ChoiceBinding.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals((AbstractChoiceBinding) o)) {
            return false;
        }

        ChoiceBinding that = (ChoiceBinding) o;

        if (required != that.required) {
            return false;
        }

        if (minimumAmount != that.minimumAmount) {
            return false;
        }

        if (maximumAmount != that.maximumAmount) {
            return false;
        }

        if (hideIfDefaultAmount != that.hideIfDefaultAmount) {
            return false;
        }

        if (childModifiersHaveMinMaxRestrictions != that.childModifiersHaveMinMaxRestrictions) {
            return false;
        }

        if(splittable != that.splittable) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal bindings hash alike.
        return Objects.hash(super.hashCode(), minimumAmount, maximumAmount, hideIfDefaultAmount, required, childModifiersHaveMinMaxRestrictions, splittable);
    }

    public boolean isSingleModifier() {
        // False when the bound entity is a ProductGroup or anything other than a Product.
        return getModifier() instanceof Product;
    }

    public boolean isGroupModifier() {
        return getModifier() instanceof ProductGroup;
    }
}
