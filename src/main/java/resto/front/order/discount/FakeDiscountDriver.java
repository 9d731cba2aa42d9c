package resto.front.order.discount;

import resto.front.card_processing.MagnetTrackData;

/**
 * A driver that never recognizes a card, for discount types that do not read cards.
 */
public class FakeDiscountDriver implements IDiscountDriver {
    /**
     * Holds no state, so one shared instance is enough.
     */
    public static final IDiscountDriver INSTANCE = new FakeDiscountDriver();

    @Override
    public boolean hasCard(MagnetTrackData track) {
        return false;
    }

    @Override
    public BaseDiscountCard getCard(MagnetTrackData track) {
        // Returns null, which agrees with hasCard always being false.
        return null;
    }
}
