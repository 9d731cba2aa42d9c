/*
 * Holds one optional decimal for a store level, quantity or requirement, plus a flag recording
 * whether a value was assigned, so an explicit null can be told apart from never set. Only the
 * one-argument constructor and setValueAssigned change the flag; setValue leaves it alone.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

/**
 * Хранит значение QTTY или Потребности
 */
@DataClassEntityField
public class StoreLevelValue {
    @Nullable
    private BigDecimal value;

    /**
     * Были ли уже присваиваны значения
     */
    private boolean valueAssigned = false;

    public StoreLevelValue(@Nullable BigDecimal value) {
        this.value = value;
        this.valueAssigned = true;
    }

    public StoreLevelValue() {
    }

    @Nullable
    public BigDecimal getValue() {
        return value;
    }

    public void setValue(@Nullable BigDecimal value) {
        this.value = value;
    }

    public boolean isValueAssigned() {
        return valueAssigned;
    }

    public void setValueAssigned(boolean valueAssigned) {
        this.valueAssigned = valueAssigned;
    }

    /**
     * True if a number is present or the flag is set: new StoreLevelValue(null) has a value, while
     * the no-argument form has none until setValue gives a non-null number.
     */
    public boolean hasValue() {
        return value != null || valueAssigned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreLevelValue that = (StoreLevelValue) o;
        // Decimals are compared by DecimalUtils, and hashCode uses its matching hash, keeping
        // equal objects with equal hashes.
        return Objects.equals(this.valueAssigned, that.valueAssigned) && DecimalUtils.areEqual(this.value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valueAssigned, DecimalUtils.hashCode(value));
    }
}
