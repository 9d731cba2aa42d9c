/*
 * Contract for a hook that receives the prepared import data and the context after a replication
 * import completes.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.replication.ReplicationContext;

public interface ReplicationPostprocessor {

    void afterReplicationCompleted(@NotNull PreparedImportData importData,
            @NotNull ReplicationContext replicationContext);
}
