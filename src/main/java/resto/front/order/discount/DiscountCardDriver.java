/*
 * Discount driver for the system's own discount cards: it works locally rather than through an
 * agent, recognises a swipe by its second magnetic track alone, and finds the card by comparing
 * that track with the slip of each stored, non-deleted discount card.
 */
package resto.front.order.discount;

import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.front.card.DiscountCard;
import resto.front.card_processing.MagnetTrackData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Драйвер штатной скидочной карты
 */
@DataClass
public class DiscountCardDriver extends DiscountDriver {

    @ConstructorWithoutArgs(publicInSharp = true)
    public DiscountCardDriver() {
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.DiscountCard);
    }

    @Override
    public String getAgentModel() {
        return "DiscountCard";
    }

    @Override
    public String getDriverName() {
        return "DiscountCard";
    }

    @Override
    public boolean isAgentDriver() {
        // Returning false makes DiscountDevice report itself as a non-agent device when it uses
        // this driver.
        return false;
    }

    @Override
    public boolean hasCard(MagnetTrackData trackData) {
        // A swipe counts only when track 2 is present and tracks 1 and 3 are both null.
        return trackData.getTrack1() == null && trackData.getTrack2() != null && trackData.getTrack3() == null;
    }

    @Override
    public BaseDiscountCard getCard(MagnetTrackData trackData) {
        // Passes track 2 whether or not hasCard was checked; the result is null when no card
        // matches.
        return findDiscountCard(trackData.getTrack2());
    }

    /**
     * Linear scan over all non-deleted discount cards, returning the first whose slip equals the
     * given string, or null when none matches.
     */
    public static DiscountCard findDiscountCard(String slip) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (DiscountCard card : em.getAllNotDeletedCopy(DiscountCard.class)) {
            if (card.getCard().getSlip().equals(slip)) {
                return card;
            }
        }
        return null;
    }

}
