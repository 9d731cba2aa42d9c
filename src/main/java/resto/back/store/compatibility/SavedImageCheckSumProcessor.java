/*
 * Sets a saved image's checksum to the SHA-256 hash of its data when the image is imported on a
 * chain, so the stored checksum matches the bytes received. In any other context, the image is
 * replicated unchanged.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.config.tableseditor.SavedImage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.HashUtils;

public class SavedImageCheckSumProcessor extends AbstractDataProcessor {
    protected SavedImageCheckSumProcessor() {
        super(SavedImage.class);
    }

    protected EntityReplicationAction processReplicatable(@NotNull SavedImage entity, ReplicationContext replicationContext) {
        // Plain imports and all exports keep whatever checksum the entity already carries.
        if (isImportingOnChain(replicationContext)) {
            var checkSum =  HashUtils.sha256Hash(entity.getData());
            entity.setCheckSum(checkSum);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "SavedImageCheckSumProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Object o, ReplicationContext replicationContext) {
        return processReplicatable((SavedImage) o, replicationContext);
    }
}
