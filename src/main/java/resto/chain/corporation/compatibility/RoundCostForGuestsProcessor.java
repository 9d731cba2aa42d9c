/*
 * This processor runs during replication of the Corporation singleton. When the chain imports it,
 * the incoming roundCostForGuests flag is replaced with the value the chain has stored locally, so
 * the chain keeps its own setting. The other properties are left as they arrive, and the entity is
 * replicated in both branches.
 */
package resto.chain.corporation.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class RoundCostForGuestsProcessor extends AbstractDataProcessor<Corporation> {
    private static final String CHANGE_ID = "RoundCostForGuestsProcessor";

    protected RoundCostForGuestsProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // при импорте на чейне сохраняется локальное значение
            boolean oldValue = em.getSingleton(Corporation.class).isRoundCostForGuests();
            // Changes the incoming entity in place; with a local true and an incoming false, true
            // is what gets replicated.
            entity.setRoundCostForGuests(oldValue);
            return EntityReplicationAction.REPLICATE;
        } else {
            // Outside a chain import the incoming flag passes through unchanged.
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
