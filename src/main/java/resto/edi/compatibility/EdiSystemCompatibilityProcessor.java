/*
 * Filters EDI system entities during replication. On export, a system whose type is unspecified is
 * dropped. Every other system on export, and every entity in import or any other context,
 * replicates unchanged.
 */
package resto.edi.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обработчик объектов типа {@link EdiSystem}: при экспорте не реплицирует EDI-системы типа {@link
 * EdiSystemType#UNSPECIFIED_EDI_SYSTEM}.
 *
 */
public class EdiSystemCompatibilityProcessor extends AbstractDataProcessor<EdiSystem> {
    protected EdiSystemCompatibilityProcessor() {
        super(EdiSystem.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiSystem ediSystem, ReplicationContext replicationContext) {
        if(isExportingOnChain(replicationContext)) {
            // Only the unspecified type is excluded, so Kontur, external and internal systems all
            // pass on export.
            return ediSystem.getSystemType() == EdiSystemType.UNSPECIFIED_EDI_SYSTEM
                    ? EntityReplicationAction.NOT_REPLICATE
                    : EntityReplicationAction.REPLICATE;
        }
        // Import is not filtered here, so unspecified systems arriving from the chain are
        // accepted.
        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiSystemCompatibilityProcessor";
    }
}
