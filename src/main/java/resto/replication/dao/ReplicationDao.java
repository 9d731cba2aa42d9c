/*
 * Provides access to the replication entities: forced replication classes, the server instance,
 * chain connection and UOC state, the department and server nodes, replication state and settings,
 * and new replication events. The @Transactional mark is placed only on the server instance, chain
 * connection settings and UOC state getters. Every method except getAllForcedReplicationClasses
 * and getDepartmentNodes is declared @NotNull.
 */
package resto.replication.dao;

import com.google.common.collect.ImmutableCollection;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.db.Transactional;
import resto.replication.ChainConnectionSettings;
import resto.replication.ForcedReplicationClass;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationEvent;
import resto.replication.ReplicationState;
import resto.replication.ReplicationStateSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;
import resto.replication.UocReplicationState;

public interface ReplicationDao {

    /**
     * Returns an immutable collection, so callers must copy it before changing it.
     */
    ImmutableCollection<ForcedReplicationClass> getAllForcedReplicationClasses ();

    @Transactional
    @NotNull
    ServerInstance getServerInstance ();

    @Transactional
    @NotNull
    ChainConnectionSettings getChainConnectionSettings ();

    @Transactional
    @NotNull
    UocReplicationState getUocReplicationState ();

    @NotNull
    DepartmentEntity getRmsDepartment ();

    @NotNull
    ServerNode getCurrentNode ();

    @NotNull
    ServerNode getDepartmentNode ();

    /**
     * Has no nullability annotation, unlike most methods here; callers should not assume a
     * non-null result.
     */
    Collection<ServerNode> getDepartmentNodes (DepartmentEntity departmentEntity);

    @NotNull
    ReplicationState getOrCreateState ();

    @NotNull
    ReplicationStateSettings getOrCreateStateSettings ();

    /**
     * Builds a replication event from a synchro entity, a source-target pair and a replication
     * config.
     */
    @NotNull
    ReplicationEvent createEvent (SynchroEntity synchroEntity, SourceTargetPair sourceTargetPair, ReplicationConfig replicationConfig);
}
