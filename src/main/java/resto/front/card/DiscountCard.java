/*
 * Persisted, root-cached discount card entity that binds a Card to an owner name, an optional
 * DiscountCardType and an optional client price category. The owner name is kept as the entity's
 * localizable name, so getOwnerName and setOwnerName go through getName and setNameLocal.
 * Departments are not stored on the card; they come from the type. Whether a new card is persisted
 * on creation depends on the constructor chosen, and changes to card and type are bracketed by
 * updating and update.
 */
package resto.front.card;

import com.google.common.base.Function;

import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.order.discount.BaseDiscountCard;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DiscountCard extends LocalizableNamePersistedEntity implements BaseDiscountCard, MultiDepartmentableEntity {

    @SuppressWarnings("WeakerAccess")
    public static final String CARD_TYPE = "Discount";

    @SuppressWarnings("UnusedDeclaration")
    @Updatable
    @DefaultNull
    @Nullable
    private DiscountCardType type;

    @SuppressWarnings("unused")
    @NotNull
    @Updatable
    private Card card;

    @SuppressWarnings("unused")
    @Updatable
    @Nullable
    @DefaultNull
    private ClientPriceCategory priceCategory;

    @SuppressWarnings("UnusedDeclaration")
    protected DiscountCard() {
    }

    @SuppressWarnings("unused")
    public DiscountCard(Guid id, Card card) {
        // Creates the card with an empty owner name and no type, and does not call save.
        super(id, "");
        this.card = card;
    }

    /**
     * Shared constructor; saveAfterCreation decides whether the entity is persisted right away.
     */
    private DiscountCard(Guid id, Card card, @Nullable DiscountCardType type, String ownerName, @Nullable ClientPriceCategory priceCategory, boolean saveAfterCreation) {
        super(id, ownerName);

        this.type = type;
        this.card = card;
        this.priceCategory = priceCategory;
        if (saveAfterCreation) {
            save();
        }
    }

    public DiscountCard(Guid id, Card card, DiscountCardType type, String ownerName, ClientPriceCategory priceCategory) {
        // This public path always saves, whereas createNotSavedCard passes false and leaves the
        // price category null.
        this(id, card, type, ownerName, priceCategory, true);
    }

    public static DiscountCard createNotSavedCard(Guid id, Card card, DiscountCardType type, String ownerName) {
        return new DiscountCard(id, card, type, ownerName, null, false);
    }

    @Nullable
    public DiscountCardType getType() {
        return type;
    }

    @Override
    public String getOwnerName() {
        return getName();
    }

    @SuppressWarnings("unused")
    public void setOwnerName(String ownerName) {
        setNameLocal(ownerName);
    }

    public String getInfoText() {
        // Uses the owner name as the label prefix, so owner X with slip "12345678?" gives
        // "X(Crd**678)".
        return card.getInfoText(getOwnerName());
    }

    public Card getCard() {
        return card;
    }

    @Override
    public String getCardType() {
        return CARD_TYPE;
    }

    @Nullable
    @Override
    public DiscountCardType getDiscountType() {
        return getType();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCard(Card card) {
        // updating and update bracket the change, as in setType.
        updating();
        this.card = card;
        update();
    }

    public void setType(@Nullable DiscountCardType type) {
        updating();
        this.type = type;
        update();
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // A card without a type reports null rather than an empty set.
        return (type != null) ? type.getDepartments() : null;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        // departments are taken from the card type
    }

    /** Действующий ценовой прайс-лист клиента */
    @Nullable
    public ClientPriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(@Nullable ClientPriceCategory priceCategory) {
        this.priceCategory = priceCategory;
    }

    /**
     * Guava function mapping a card to its price category, possibly null, for use in collection
     * transforms.
     */
    public static final Function<DiscountCard, ClientPriceCategory> PRICE_CATEGORY_FUNCTION = DiscountCard::getPriceCategory;
}
