/*
 * During replication import, forces the incoming IikoNet settings to have
 * apply-bonus-if-discount-applied turned on unless the locally stored settings with the same id
 * already have it on, then hands the entity to the base processing.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.card_processing.iikonet.IikoNetSettings;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class PlaziusApplyBonusIfDiscountAppliedTrueProcessor extends AbstractDataProcessor<IikoNetSettings> {
    private final EntityManager entityManager;

    public PlaziusApplyBonusIfDiscountAppliedTrueProcessor(final EntityManager entityManager) {
        super(IikoNetSettings.class);
        this.entityManager = entityManager;
    }

    public EntityReplicationAction processReplicatable(@NotNull IikoNetSettings incomingIikoNetSettings, ReplicationContext replicationContext) {
        if (isImporting(replicationContext)) {
            // The stored copy is looked up by the incoming id, so the decision depends on local
            // state and not on what was sent.
            IikoNetSettings originalIikoNetSettings = entityManager.get(IikoNetSettings.class, incomingIikoNetSettings.getId());

            // A missing local copy counts as a disabled flag, so a first import also gets true.
            // When the local copy is already true, the incoming value is kept as sent, even if it
            // is false.
            if (originalIikoNetSettings == null || !originalIikoNetSettings.getApplyBonusIfDiscountApplied()) {
                incomingIikoNetSettings.setApplyBonusIfDiscountApplied(true);
                incomingIikoNetSettings.setChangeLastModifyNode(false);
            }
        }

        return super.processReplicatable(incomingIikoNetSettings, replicationContext);
    }

}
