/*
 * Declares what a data replicator exposes: its model adapter, the current model change set and
 * composite importer and exporter. It also declares the replicate entry point for given execution
 * settings and modes, and a hook that takes a failure cause for a forced import of missing
 * entries.
 */
package resto.replication;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.export.CompositeDataExporter;
import resto.replication.importer.CompositeDataImporter;

public interface ServerAbstractDataReplicator {
    void scheduleForcedImportOfMissingEntriesIfNeeded(Throwable cause);

    @NotNull
    ReplicationModelAdapter getReplicationModelAdapter();

    @NotNull
    ImmutableSet<String> getCurrentModelChangeSet();

    @NotNull
    CompositeDataImporter getImporter();

    @NotNull
    CompositeDataExporter getExporter();

    BackRegistrationResult replicate(@NotNull ReplicationExecutionSettings executionSettings, Set<ReplicationMode> modes);
}
