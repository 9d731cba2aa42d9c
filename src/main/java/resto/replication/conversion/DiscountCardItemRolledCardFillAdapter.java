/*
 * Upgrades OrderPaymentEvent entities by giving their discount property to the
 * DiscountCardItemRolledCardUpgrade helper, together with a lookup from a discount card id to that
 * card's slip. The lookup reads the card through the injected entity manager each time it is
 * called. The adapter lists no downgradeable classes and its downgrade does nothing.
 */
package resto.replication.conversion;

import com.google.common.base.Function;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v1_4.DiscountCardItemRolledCardUpgrade;
import resto.front.card.DiscountCard;

/**
 * Converter, заполняющий поле rolledCard для VO скидки на позицию ({@link resto.db.upgrade.script.v1_4.DiscountCardItemRolledCardUpgrade})
 */
public class DiscountCardItemRolledCardFillAdapter implements ModelChangeAdapter {
    private final EntityManager entityManager;

    /**
     * Returns null for a null id or when the entity manager finds no DiscountCard with that id;
     * otherwise returns the slip of the card's inner card.
     */
    private final Function<Guid, String> cardToSlipFunction = new Function<Guid, String>() {
        @Override
        public @Nullable String apply(@Nullable Guid cardId) {
            if (cardId == null) {
                return null;
            }
            DiscountCard card = entityManager.get(DiscountCard.class, cardId);
            return card != null ? card.getCard().getSlip() : null;
        }
    };

    public DiscountCardItemRolledCardFillAdapter(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @Override
    public @NotNull String getChangeId() {
        // Must differ from every other adapter's id, because the ReplicationModelAdapter
        // constructor throws on a duplicate.
        return "DiscountCardItemRolledCard";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue orderPaymentEvent) {
        XMLValue discount = orderPaymentEvent.tryGetProperty("discount");
        // An event without a discount property returns false without calling the helper. Otherwise
        // the helper's result is the return value, and ReplicationModelAdapter rewrites the item's
        // XML only when some adapter returns true.
        return discount != null && DiscountCardItemRolledCardUpgrade.upgradeDiscountIfNeeded(discount, cardToSlipFunction::apply);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
