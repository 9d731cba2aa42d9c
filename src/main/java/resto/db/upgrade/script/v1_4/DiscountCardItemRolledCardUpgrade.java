package resto.db.upgrade.script.v1_4;

import java.util.function.Function;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;

/**
 * В 1.4 у скидки по дисконтной карте появилась прокатанная карта (rolledCard): она заполняется
 * слипом карты скидки.
 */
public final class DiscountCardItemRolledCardUpgrade {

    private static final String DISCOUNT_CARD_ITEM = "DiscountCardItem";

    private DiscountCardItemRolledCardUpgrade() {
    }

    /**
     * Заполняет rolledCard скидки по карте, если его нет; cardToSlipFunction даёт слип по id
     * дисконтной карты. Возвращает, изменился ли XML.
     */
    public static boolean upgradeDiscountIfNeeded(XMLValue discount, Function<Guid, String> cardToSlipFunction) {
        // Only non-null DiscountCardItem values with an empty rolledCard are touched, so a second
        // run changes nothing.
        if (discount.isNull() || !DISCOUNT_CARD_ITEM.equals(discount.tryGetConcreteClassName())
                || !discount.isPropertyNull("rolledCard")) {
            return false;
        }
        final String slip = cardToSlipFunction.apply(discount.tryGetPropertyValue("card", XMLValue::getGuidValue));
        // With no slip for the card the discount stays unchanged and no change is reported.
        if (slip == null) {
            return false;
        }
        final XMLValue rolledCard = discount.getOrCreateProperty("rolledCard");
        // Any prior content is dropped, so rolledCard ends up holding only the slip.
        rolledCard.clearValue();
        rolledCard.createProperty("slip").setStringValue(slip);
        return true;
    }
}
