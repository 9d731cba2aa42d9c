/*
 * Tracks replications that are still owed, keyed by replicator with the set of modes to run, and
 * runs them on demand. predefineReplication adds entries or widens them. doReplicationIfPredefined
 * works from a copied snapshot, so replications run outside the lock. An entry is cleared when a
 * run covers all its modes or when the public reportPredefinedReplicationPerformed() clears
 * everything. All map access goes through one lock object.
 */
package resto.replication.backoffice;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.DataReplicator;
import resto.replication.ReplicationExecutionSettings;
import resto.replication.ReplicationMode;
import resto.replication.dao.ReplicationDao;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Содержит информацию о предопределённых репликациях, которые необходимо выполнить.
 *
 */
public class SlaveReplicationHolder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Предопределённые репликации, которые ещё нужно выполнить: репликатор и его режимы.
     */
    @GuardedBy("predefinedReplicationsLocker")
    private final Map<DataReplicator, Set<ReplicationMode>> predefinedReplications = new HashMap<>();
    /**
     * Lock for the map; it is held only for short map operations and never across a replication.
     */
    private final Object predefinedReplicationsLocker = new Object();

    /**
     * Сбрасывает все предопределённые репликации.
     */
    public void reportPredefinedReplicationPerformed() {
        synchronized (predefinedReplicationsLocker) {
            predefinedReplications.clear();
        }
    }

    /**
     * Removes an entry only if the performed modes cover every mode pending now, so modes added by
     * predefineReplication during the run keep it. Example: a run of {INCOMING} is under way while
     * another mode is added to the pending {INCOMING}, so the pending set no longer fits inside
     * the performed one and the entry stays.
     */
    private void reportPredefinedReplicationPerformed(DataReplicator replicator, Set<ReplicationMode> modes) {
        synchronized (predefinedReplicationsLocker) {
            Set<ReplicationMode> predefinedModes = predefinedReplications.get(replicator);
            if (predefinedModes == null)
                return;
            if (modes.containsAll(predefinedModes)) {
                predefinedReplications.remove(replicator);
            }
        }
    }

    /**
     * Copies each mode set into a new TreeSet so callers iterate without the lock and later addAll
     * calls do not change the snapshot.
     */
    private Set<Pair<DataReplicator, Set<ReplicationMode>>> getCurrentlyPredefinedReplications() {
        synchronized (predefinedReplicationsLocker) {
            return predefinedReplications.entrySet().stream().map(entry -> new Pair<DataReplicator, Set<ReplicationMode>>(entry.getKey(), new TreeSet<>(entry.getValue()))).collect(Collectors.toSet());
        }
    }

    public void doReplicationIfPredefined() {
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        // Refuses to run on a chain node by throwing IllegalStateException.
        if (dao.getServerInstance().getCurrentNode().isChainNode())
            throw new IllegalStateException("Cannot run predefined replication on Chain Node");

        for (Pair<DataReplicator, Set<ReplicationMode>> predefinedReplication : getCurrentlyPredefinedReplications()) {
            DataReplicator replicator = predefinedReplication.getFirstStrict();
            Set<ReplicationMode> modes = predefinedReplication.getSecondStrict();
            BackRegistrationResult result = doReplicationAsPredefined(replicator, modes);
            // A non-SUCCESS result that needs a retry leaves the entry for a later call; success,
            // or a failure that needs no retry, clears it.
            if (result.getStatus() != SlaveRegistrationStatus.SUCCESS &&
                    BackRegistrationResult.isNeededToRetryReplication(result)) {
                continue;
            }
            reportPredefinedReplicationPerformed(replicator, modes);
        }
    }

    public static BackRegistrationResult doReplicationAsPredefined(@NotNull DataReplicator replicator, @NotNull Set<ReplicationMode> modes) {
        // INCOMING maps to one localized direction phrase and every other mode to the opposite
        // phrase; the phrases are joined with commas and placed into the schedule name template.
        String modesDescription = modes.stream().map(mode ->
                mode == ReplicationMode.INCOMING ? LocalizationUtil.getMessage(RestoServerResources.OfChainInRMS, BrandInfo.CHAIN_APP_WIN,BrandInfo.OFFICE_APP_WIN) : LocalizationUtil.getMessage(RestoServerResources.OfRMSInChain, BrandInfo.OFFICE_APP_WIN, BrandInfo.CHAIN_APP_WIN)).
                collect(Collectors.joining(", "));
        final ReplicationExecutionSettings runOnceSettings = new ReplicationExecutionSettings(String.format(LocalizationUtil.getMessage(RestoServerResources.ReplicationSchedule), modesDescription));
        return replicator.replicate(runOnceSettings, modes);
    }

    /**
     * A new entry is stored as an EnumSet copy owned by the map, and an existing entry only gains
     * the missing modes, so entries only grow until reported. EnumSet.copyOf throws
     * IllegalArgumentException for an empty set that is not an EnumSet.
     */
    public void predefineReplication(@NotNull DataReplicator replicator, @NotNull Set<ReplicationMode> modes, @Nullable Integer timeoutMs) {
        synchronized (predefinedReplicationsLocker) {
            Set<ReplicationMode> predefinedModes = predefinedReplications.get(replicator);
            if (predefinedModes == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Predefining scheduled replication in modes %s", modes));
                }
                predefinedReplications.put(replicator, EnumSet.copyOf(modes));
            } else if (!predefinedModes.containsAll(modes)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Redefining scheduled replication from modes %s to modes %s", predefinedModes, modes));
                }
                predefinedModes.addAll(modes);
            }
        }
    }
}
