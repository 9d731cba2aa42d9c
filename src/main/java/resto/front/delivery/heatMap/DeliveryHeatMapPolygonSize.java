/*
 * Lists the heat map cell sizes a user can pick; each constant's polygonSize is the side of a
 * square cell in meters, from 100 to 1000.
 */
package resto.front.delivery.heatMap;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum DeliveryHeatMapPolygonSize implements LocalizableName {

    ONE_HUNDRED(100, "100 x 100 метров"),
    TWO_HUNDRED_FIFTY(250, "250 x 250 метров"),
    FIVE_HUNDRED(500, "500 х 500 метров"),
    ONE_THOUSAND(1000, "1000 х 1000 метров");

    private final int polygonSize;

    DeliveryHeatMapPolygonSize(int polygonSize, String name) {
        this.polygonSize = polygonSize;
    }

    /**
     * The side length in meters, e.g. 250 for TWO_HUNDRED_FIFTY.
     */
    public int getPolygonSize() {
        return polygonSize;
    }
}
