/*
 * Embeddable key for IndependentPriceList with one final Guid that is always Guid.EMPTY. Any two
 * instances are therefore equal and share one hash code, and toString prints that Guid in
 * parentheses.
 */
package resto.back.store.pricelist;

import java.util.Objects;

import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
@Embeddable
@SuppressWarnings("unused")
public class IndependentPriceListKey {

    @Type(type = "resto.db.hibernate.type.GuidType")
    private final Guid empty = Guid.EMPTY;

    protected IndependentPriceListKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals this class, even with the
        // same Guid.
        if (o == null || getClass() != o.getClass()) return false;

        IndependentPriceListKey that = (IndependentPriceListKey) o;

        return Objects.equals(empty, that.empty);
    }

    @Override
    public int hashCode() {
        return Objects.hash(empty);
    }

    @Override
    public String toString() {
        return String.format("(%s)", empty);
    }

}
