/*
 * Reads discount cards from magnetic track data: presence check, then card lookup.
 */
package resto.front.order.discount;

import resto.front.card_processing.MagnetTrackData;

public interface IDiscountDriver {
    boolean hasCard(MagnetTrackData trackData);

    BaseDiscountCard getCard(MagnetTrackData trackData);

}
