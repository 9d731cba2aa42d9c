/*
 * Pairs the geocoded points for one address with the day they were obtained; the cache uses that
 * day to decide when the entry expires.
 */
package resto.front.delivery.geocode;

import com.google.common.base.MoreObjects;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

public class GeocodeCacheValue {
    @NotNull
    private final Collection<DeliveryZonePoint> positions;
    @NotNull
    private final LocalDate date;

    /**
     * Keeps the given collection as passed, and get hands this same collection out to callers.
     */
    public GeocodeCacheValue(@NotNull Collection<DeliveryZonePoint> positions, @NotNull LocalDate date) {
        this.positions = positions;
        this.date = date;
    }

    @NotNull
    public Collection<DeliveryZonePoint> getPositions() {
        return positions;
    }

    @NotNull
    public LocalDate getDate() {
        return date;
    }

    /**
     * Used in the debug logs of loaded and removed cache entries.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("date", date)
                .add("positions", positions)
                .toString();
    }
}
