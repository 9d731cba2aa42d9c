/*
 * Immutable map point made of two BigDecimal coordinates, X for latitude and Y for longitude.
 * toString prints both, separated by a space, inside parentheses.
 */
package resto.front.delivery.geocode;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

/**
 * Точка на карте: X - широта, Y - долгота.
 */
@DataClassEntityField
public class DeliveryZonePoint {

    @NotNull
    private final BigDecimal x;

    @NotNull
    private final BigDecimal y;

    /**
     * Leaves both coordinates null. Only the two-argument constructor gives the non-null values
     * the getters declare.
     */
    protected DeliveryZonePoint() {
        this.x = null;
        this.y = null;
    }

    public DeliveryZonePoint(@NotNull BigDecimal x, @NotNull BigDecimal y) {
        this.x = x;
        this.y = y;
    }

    @NotNull
    public BigDecimal getX() {
        return x;
    }

    @NotNull
    public BigDecimal getY() {
        return y;
    }

    @Override
    public String toString() {
        // Example: x = 55.75 and y = 37.61 print as (55.75 37.61).
        return "(" + x + " " + y + ")";
    }
}
