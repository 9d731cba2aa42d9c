/*
 * This Corporation processor keeps the chain's own roundPricePerUnitForGuests flag on import. It
 * reads the stored singleton through the service locator and copies its flag onto the incoming
 * entity. The entity is then replicated as usual.
 */
package resto.chain.corporation.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Заменяет значение приходящего свойства чейнового corporation на локальное при импорте на чейне.
 */
public class RoundPricePerUnitForGuestsProcessor extends AbstractDataProcessor<Corporation> {
    private static final String CHANGE_ID = "RoundPricePerUnitForGuestsProcessor";

    protected RoundPricePerUnitForGuestsProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // Reads the singleton as it is currently stored on this server; with a local false and
            // an incoming true, false is written onto the entity.
            boolean oldValue = em.getSingleton(Corporation.class).isRoundPricePerUnitForGuests();
            entity.setRoundPricePerUnitForGuests(oldValue);
        }
        // REPLICATE in every case: only the flag may change, never whether the entity goes
        // through.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
