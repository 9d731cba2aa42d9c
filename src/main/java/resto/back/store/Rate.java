/*
 * A rate made of a service-rate product and a set of time intervals, stored as an entity data
 * class. Equality and hash code cover both fields, so two rates whose interval sets hold the same
 * elements are equal regardless of order.
 */
package resto.back.store;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class Rate {
    @NotNull
    private Set<RateInterval> intervals;
    @NotNull
    private Product serviceRate;

    public Rate() {
        intervals = Sets.newHashSet();
    }

    /**
     * Returns a read-only view, so callers cannot add or remove intervals through it.
     */
    public Set<RateInterval> getIntervals() {
        return Collections.unmodifiableSet(intervals);
    }

    public Product getServiceRate() {
        return serviceRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Rate rate = (Rate) o;
        return Objects.equals(intervals, rate.intervals) && Objects.equals(serviceRate, rate.serviceRate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(intervals, serviceRate);
    }
}
