/*
 * Blocks replication of a discount card type when the type already stored under the same id is in
 * FIXED_SUM or FLEXIBLE_SUM mode, so the stored type is kept as is. The check runs on every
 * import, not only on the chain. It looks only at the stored type's mode, never at the incoming
 * one.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card.DiscountCardMode;
import resto.front.card.DiscountCardType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Запрет репликации объекта, если существующий объект имеет тип FIXED_SUM или FLEXIBLE_SUM
 */
public class FixedSumCardDiscountTypeFilter extends AbstractDataProcessor<DiscountCardType> {

    protected FixedSumCardDiscountTypeFilter() {
        super(DiscountCardType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountCardType discountCardType, ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A type with no stored copy is always replicated.
        DiscountCardType existingDiscountCardType = em.get(DiscountCardType.class, discountCardType.getId());
        DiscountCardMode discountCardMode;

        if (existingDiscountCardType != null) {
            discountCardMode = existingDiscountCardType.getMode();

            // Any other mode, including null, lets the incoming type replace the stored one.
            if (discountCardMode == DiscountCardMode.FIXED_SUM || discountCardMode == DiscountCardMode.FLEXIBLE_SUM) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "FixedSumCardDiscountTypeFilter";
    }
}
