/*
 * Card info for a Lucky Ticket card. The constructors pass straight to CardInfo, and the card type
 * string is "LuckyTicket".
 */
package resto.front.order.discount.lucky_ticket;

import resto.db.Guid;
import resto.front.card_processing.MagnetTrackData;
import resto.front.order.discount.CardInfo;
import resto.front.order.discount.DiscountDevice;
import resto.front.order.discount.DiscountType;

public class LuckyTicketCardInfo extends CardInfo {

    public LuckyTicketCardInfo() {
    }

    public LuckyTicketCardInfo(DiscountDevice device, DiscountType type, MagnetTrackData track) {
        super(device, type, track);
    }

    public LuckyTicketCardInfo(MagnetTrackData track) {
        super(track);
    }

    @Override
    public String getCardType() {
        return "LuckyTicket";
    }

    public Guid getDeviceId() {
        // Dereferences getDevice(), so this throws NullPointerException when no device is set, as
        // can happen after the track-only or no-arg constructor.
        return this.getDevice().getId();
    }

    public String getCardSecret() {
        // The base card number is used as the secret.
        return this.getNumber();
    }
}
