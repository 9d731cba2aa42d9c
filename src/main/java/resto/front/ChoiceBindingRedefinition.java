/*
 * Holds overrides of a binding's amount limits and child list. The bounds are boxed and default to
 * null, so a redefinition can leave either bound unset. Equality covers the base state, both
 * bounds and the child list.
 */
package resto.front;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

/**
 * Переопределение параметров привязки модификаторов (ChoiceBinding)
 */
@DataClassEntityField
public class ChoiceBindingRedefinition extends AbstractChoiceBinding<ChoiceBindingRedefinition>{

    /**
     * Null is kept distinct from zero, so a bound set to 0 differs from an unset bound.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private Integer minimumAmount;

    @DefaultNull
    @Updatable
    @Nullable
    private Integer maximumAmount;

    @Updatable
    @DefaultNull
    private List<ChoiceBindingRedefinition> childModifiers;

    @Nullable
    public Integer getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(@Nullable Integer minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    @Nullable
    public Integer getMaximumAmount() {
        return maximumAmount;
    }

    public void setMaximumAmount(@Nullable Integer maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    @Nullable
    @Override
    public List<ChoiceBindingRedefinition> getChildModifiers() {
        return childModifiers;
    }

    public void setChildModifiers(List<ChoiceBindingRedefinition> childModifiers) {
        this.childModifiers = childModifiers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so a subclass instance can compare equal when all compared fields
        // match.
        if (!(o instanceof ChoiceBindingRedefinition)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ChoiceBindingRedefinition that = (ChoiceBindingRedefinition) o;

        // Objects.equals treats two nulls as equal, and the child lists are compared element by
        // element through this same method.
        return Objects.equals(minimumAmount, that.minimumAmount)
                && Objects.equals(maximumAmount, that.maximumAmount)
                && Objects.equals(childModifiers, that.childModifiers);

    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), minimumAmount, maximumAmount, childModifiers);
    }
}
