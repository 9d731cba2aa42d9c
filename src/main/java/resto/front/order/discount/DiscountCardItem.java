/*
 * An order discount granted by a discount card: the percent and discount type come from the card's
 * type, and the item keeps both the discount card and, separately, the card that was actually
 * swiped.
 */
package resto.front.order.discount;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.card.AuthData;
import resto.front.card.Card;
import resto.front.card.DiscountCard;

/**
 * Скидка на заказ по дисконтной карте.
 */
@DataClass
public class DiscountCardItem extends Discount {
    /**
     * Дисконтная карта, по которой предоставлена скидка.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DiscountCard card;

    /**
     * Прокатанная карта.
     */
    @DefaultNull
    private Card rolledCard;

    protected DiscountCardItem() {
    }

    /**
     * Percent and type both come from discountCard.getType(), and the Discount constructor then
     * checks that the percent lies in 0 to 100. The item is marked manual.
     */
    public DiscountCardItem(DiscountCard discountCard, AuthData authData) {
        super(
            discountCard.getType() != null ? discountCard.getType().getPercent() : null,
            authData,
            discountCard.getType()
        );
        this.card = discountCard;
        setManual(true);
    }

    /**
     * Returns the same field as getCard.
     */
    public DiscountCard getDiscountCard() {
        return card;
    }

    public DiscountCard getCard() {
        return card;
    }

    public void setCard(DiscountCard card) {
        this.card = card;
    }

    public Card getRolledCard() {
        return rolledCard;
    }

    public void setRolledCard(Card rolledCard) {
        this.rolledCard = rolledCard;
    }

    @NotNull
    public String getCardOwnerName() {
        // Never null: an empty string is returned when no card is set.
        return card == null ? "" : card.getOwnerName();
    }
}
