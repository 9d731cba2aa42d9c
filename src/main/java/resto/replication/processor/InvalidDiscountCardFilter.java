/*
 * Replicates a discount card as deleted on chain import when it has neither a price category nor a
 * type.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.card.DiscountCard;
import resto.replication.ReplicationContext;

/**
 * При импорте на цепочку реплицирует как удалённые дисконтные карты без ценовой категории и типа
 */
public class InvalidDiscountCardFilter extends AbstractDataProcessor<DiscountCard> {

    public InvalidDiscountCardFilter() {
        super(DiscountCard.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountCard discountCard, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Both must be null; a card missing only one of them is replicated normally, as is
            // every card outside chain import.
            if (discountCard.getPriceCategory() == null && discountCard.getType() == null) {
                return EntityReplicationAction.REPLICATE_AS_DELETED;
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
