/*
 * Prepares transformation documents for replication by clearing the assembly chart write-off flag
 * on each document before the inherited processing decides its replication action.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TransformationDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class TransformationDocumentWriteoffModeCompatibility extends AbstractDataProcessor<TransformationDocument> {
    public TransformationDocumentWriteoffModeCompatibility() {
        super(TransformationDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull TransformationDocument entity, ReplicationContext replicationContext) {
        // The flag is set on the entity passed in, so the inherited processing, and anything that
        // later uses this same object, sees false.
        entity.setAssemblyChartWriteoff(false);
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "TransformationDocumentWriteoffModeIntroduction";
    }
}
