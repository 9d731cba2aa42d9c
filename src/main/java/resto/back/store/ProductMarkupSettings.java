/*
 * Immutable holder of one markup percentage, stored as an embedded data-class field; equals and
 * hashCode both delegate to DecimalUtils so that equal objects also produce matching hash codes.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class ProductMarkupSettings {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal markupPercent;

    /**
     * Protected no-argument constructor that sets the final field to null, so an instance built
     * this way returns null from getMarkupPercent.
     */
    protected ProductMarkupSettings() {
        markupPercent = null;
    }

    public ProductMarkupSettings(@org.jetbrains.annotations.NotNull BigDecimal markupPercent) {
        this.markupPercent = markupPercent;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMarkupPercent() {
        return markupPercent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductMarkupSettings that = (ProductMarkupSettings) o;

        // Compares only the percentage, through the same DecimalUtils rules that hashCode uses.
        if (!DecimalUtils.areEqual(markupPercent, that.markupPercent)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return DecimalUtils.hashCode(markupPercent);
    }
}
