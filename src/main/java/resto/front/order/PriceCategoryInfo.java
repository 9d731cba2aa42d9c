/*
 * Embeddable record of what gave an order its price category: a card number string, the card owner
 * and a discount card. The owner and the discount card are stored as references to other entities
 * through a custom Hibernate type, not as embedded copies. All three values are fixed by the
 * constructor.
 */
package resto.front.order;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.User;
import resto.front.card.DiscountCard;

/**
 * Скидочная карта и/или карта лояльности, по которой заказу назначена ценовая категория.
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class PriceCategoryInfo {
    /** Номер карты */
    @Nullable
    private String card;

    /** Владелец карты */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User user;

    /**
     * Stored by reference, like the owner. It is null when no discount card is involved.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DiscountCard discountCard;

    @ConstructorWithoutArgs
    protected PriceCategoryInfo() {
    }

    /**
     * Any combination of the three arguments may be null; nothing here requires at least one of
     * them.
     */
    public PriceCategoryInfo(@Nullable String card, @Nullable User user, @Nullable DiscountCard discountCard) {
        this.card = card;
        this.user = user;
        this.discountCard = discountCard;
    }

    @Nullable
    public String getCard() {
        return card;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public DiscountCard getDiscountCard() {
        return discountCard;
    }
}
