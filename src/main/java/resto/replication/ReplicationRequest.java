/*
 * Holds an export request: the requesting server node, the starting main revision, per-department
 * revisions, entities to force, an optional custom config, an installation id string and a model
 * change set. createExportRequest fills these from a RevisionConfig and the DataReplicator found
 * in the service locator. customConfig and withModelChangeSet then override parts fluently and
 * return the same instance. getReplicationConfig resolves the config on each call, either
 * refreshing the custom one or looking up the node's incoming config.
 */
package resto.replication;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Replication request holder.
 */
@DataClass
public class ReplicationRequest {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerNode serverNode;
    @DefaultNumber(0)
    private int revisionFrom;
    @DefaultNull
    @Nullable
    private Map<Guid, Integer> additionalDepartmentsRevisions = new LinkedHashMap<>();
    @DefaultNull
    @Nullable
    private Collection<CachedEntityInfo> missingEntities = new LinkedHashSet<>();
    @Nullable
    @DefaultNull
    private ByValue<ReplicationConfig> configByValue;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String installationId;
    /**
     * Empty immutable set until createExportRequest or withModelChangeSet replaces it.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<String> modelChangeSet = Collections.emptySet();

    /**
     * Leaves serverNode and installationId null; createExportRequest assigns them right after
     * construction.
     */
    @ConstructorWithoutArgs
    protected ReplicationRequest() {
        this.serverNode = null;
        this.installationId = null;
    }

    public static ReplicationRequest createExportRequest(ServerNode serverNode, RevisionConfig revisionConfig, @Nullable Collection<CachedEntityInfo> missingEntities, Guid installationId) {
        ReplicationRequest request = new ReplicationRequest();
        request.serverNode = serverNode;
        request.revisionFrom = revisionConfig.getMainRevisionFrom();
        // Entries are copied into the request's own map, e.g. a config with {A=10} yields {A=10}
        // here, and later edits to the config's map do not reach the request.
        if (request.additionalDepartmentsRevisions == null) {
            request.additionalDepartmentsRevisions = new LinkedHashMap<>();
        }
        if (revisionConfig.getAdditionalDepartmentsRevisions() != null) {
            request.additionalDepartmentsRevisions.putAll(revisionConfig.getAdditionalDepartmentsRevisions());
        }
        if (request.missingEntities == null) {
            request.missingEntities = new LinkedHashSet<>();
        }
        // A null argument leaves the collection empty; entries are added into a LinkedHashSet, so
        // duplicates collapse and insertion order is kept.
        if (missingEntities != null) {
            request.missingEntities.addAll(missingEntities);
        }
        // The installation id is kept as its formatted string, not as a Guid.
        request.installationId = installationId.format();

        DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);
        // Collections.unmodifiableSet is a view, so it reflects any later change to the set the
        // replicator returned.
        request.modelChangeSet = Collections.unmodifiableSet(replicator.getCurrentModelChangeSet());

        return request;
    }

    public ReplicationRequest customConfig(ReplicationConfig config) {
        // Wraps the config in ByValue and delegates to the overload below.
        return customConfig(ByValue.nullSafeWrap(config));
    }

    public ReplicationRequest customConfig(@Nullable ByValue<ReplicationConfig> config) {
        // Passing null clears the custom config, so getReplicationConfig falls back to the node's
        // INCOMING config.
        this.configByValue = config;
        return this;
    }

    public ReplicationRequest withModelChangeSet(Iterable<String> newModelChangeSet) {
        // Copies into a new HashSet, so later changes to the argument do not affect the request
        // and duplicates collapse.
        this.modelChangeSet = Collections.unmodifiableSet(Sets.newHashSet(newModelChangeSet));
        return this;
    }

    @org.jetbrains.annotations.NotNull
    public ServerNode getServerNode() {
        return serverNode;
    }

    public int getRevisionFrom() {
        return revisionFrom;
    }

    @Nullable
    public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        return additionalDepartmentsRevisions;
    }

    public void setAdditionalDepartmentsRevisions(@Nullable Map<Guid, Integer> additionalDepartmentsRevisions) {
        this.additionalDepartmentsRevisions = additionalDepartmentsRevisions;
    }

    @Nullable
    public Collection<CachedEntityInfo> getMissingEntities() {
        return missingEntities;
    }

    @org.jetbrains.annotations.NotNull
    public ReplicationConfig getReplicationConfig() {
        // Resolved on every call, not cached; a custom config is passed through
        // refreshReplicationConfig before being returned.
        return (configByValue != null)
                ? ReplicationService.refreshReplicationConfig(configByValue.value())
                : ReplicationService.getConfigForNode(serverNode, ReplicationMode.INCOMING);
    }

    @org.jetbrains.annotations.NotNull
    public String getInstallationId() {
        return this.installationId;
    }

    @org.jetbrains.annotations.NotNull
    public Set<String> getModelChangeSet() {
        return modelChangeSet;
    }

    @Override
    public String toString() {
        // config.classes prints null when there is no custom config, otherwise the result of
        // tryGetSize on its classes.
        return String.format("ReplicationRequest{serverNode=%s, config.classes=%d, revisionFrom=%d, additional revisions=%s, forced entities=%s}",
                serverNode, (configByValue == null) ? null : CollectionsUtil.tryGetSize(configByValue.value().getClasses()), revisionFrom, additionalDepartmentsRevisions, missingEntities);
    }
}
