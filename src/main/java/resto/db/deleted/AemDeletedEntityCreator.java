/*
 * Records deletions made through the asynchronous entity manager: initialize registers an inner
 * listener that runs before each transaction commit, and uninitialize removes that same instance.
 * The listener receives the created, backed-up and deleted entity sets of the committing
 * transaction. It passes each deleted entity to the inherited createDeletedEntityIfNeeded, except
 * entities that were created in that same transaction.
 */
package resto.db.deleted;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.TransactionCommitListener;
import resto.replication.ReplicationMetadataRepository;
import resto.utils.log4j.RestoLogger;

/**
 * Реализация создания записи о факте удаления CachedEntity для
 * асинхронного менеджера бд.
 */
public class AemDeletedEntityCreator extends DeletedEntityCreator implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Set by initialize and read by uninitialize, which must remove the instance that was
     * registered.
     */
    private TransactionCommitListener<CachedEntity> eventListener;

    private final AsyncEntityManager entityManager;

    public AemDeletedEntityCreator(@NotNull AsyncEntityManager entityManager,
                                   @NotNull ReplicationMetadataRepository replicationMetadata,
                                   @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        // Delegates with the replicated classes read from the replication metadata.
        this(entityManager, replicationMetadata.getReplicationClasses(), accountingTransactionProcessor);
    }

    /**
     * Lets tests pass the class set directly instead of a metadata repository.
     */
    @VisibleForTesting
    public AemDeletedEntityCreator(@NotNull AsyncEntityManager entityManager,
                                   @NotNull Set<Class<? extends CachedEntity>> replicatedClasses,
                                   @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        super(replicatedClasses, accountingTransactionProcessor);

        this.entityManager = entityManager;
    }

    @Override
    protected AsyncEntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    public void initialize() {
        eventListener = new AemDeletedEntityListener();

        // Registered on the before-commit hook, so deletions are handled while the transaction is
        // still open.
        getEntityManager().addBeforeTransactionCommitListener(eventListener);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Subscribed %s on %s", this, entityManager));
        }
    }

    @Override
    public void uninitialize() {
        getEntityManager().removeBeforeTransactionCommitListener(eventListener);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Unsubscribed %s from %s", this, entityManager));
        }
    }

    /** Отлов событий удаления при работе с AsyncEntityManager */
    public class AemDeletedEntityListener implements TransactionCommitListener<CachedEntity> {
        @Override
        public void onCommit(Set<CachedEntity> created, Map<CachedEntity,
                ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {

            Set<Guid> createdEntityIds = Sets.newHashSet();

            // Created entities are matched by id, not by object identity.
            Iterables.addAll(createdEntityIds, Iterables.transform(created, Entity.FUNCTION_ID));

            for (CachedEntity cachedEntity : deleted) {
                // Skips entities both created and deleted in this transaction: with created {A}
                // and deleted {A, B}, only B reaches createDeletedEntityIfNeeded. The backup map
                // is not read.
                if (!createdEntityIds.contains(cachedEntity.getId())) {
                    createDeletedEntityIfNeeded(cachedEntity);
                }
            }
        }
    }
}
