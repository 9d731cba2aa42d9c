/*
 * Records deletions made through the synchronous entity manager by listening to its per-entity
 * events. A transaction-local set, created in the constructor and filled lazily, collects the ids
 * passed to onCreated. onDeleted then hands an entity to the inherited createDeletedEntityIfNeeded
 * only when its id is not in that set. initialize and uninitialize add and remove the listener for
 * CachedEntity.
 */
package resto.db.deleted;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.CachedEntity;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.PersistedEntity;
import resto.db.TransactionLocal;
import resto.replication.ReplicationMetadataRepository;
import resto.utils.log4j.RestoLogger;

/**
 * Реализация создания записи о факте удаления CachedEntity для
 * синхронного менеджера бд.
 */
public class DbDeletedEntityCreator extends DeletedEntityCreator implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Holds a separate created-id set for each transaction; get() yields null until
     * getCreatedEntityIds first fills it in a transaction.
     */
    private TransactionLocal<Set<Guid>> txLocalCreatedEntityIds;

    private EntityManagerEventListener eventListener;

    protected final DbEntityManager entityManager;

    public DbDeletedEntityCreator(DbEntityManager entityManager,
                                  ReplicationMetadataRepository replicationMetadata,
                                  @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        this(entityManager, replicationMetadata.getReplicationClasses(), accountingTransactionProcessor);
    }

    public DbDeletedEntityCreator (DbEntityManager entityManager, Set<Class<? extends CachedEntity>> replicatedClases,
                                   @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        // Runs the two-argument constructor first, so PersistedEntity is registered before the
        // given classes are added.
        this(entityManager, accountingTransactionProcessor);

        for (Class<? extends CachedEntity> cls : replicatedClases) {
            replicatedClasses.add(cls, true);
        }
    }

    public DbDeletedEntityCreator(DbEntityManager dbEntityManager,
                                  @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        super(accountingTransactionProcessor);
        this.entityManager = dbEntityManager;

        // Поддерживаем все подклассы PersistedEntity
        replicatedClasses.add(PersistedEntity.class, true);

        // Must follow the field assignment above, because getEntityManager() returns that field
        // and would return null before it is set.
        this.txLocalCreatedEntityIds = getEntityManager().newTransactionLocal("DbDeletedEntityCreator.dbEntityManager");
    }

    @Override
    protected DbEntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    public void initialize() {
        eventListener = new EntityManagerEventListener();

        // uninitialize must pass the same class and listener instance to remove this registration.
        getEntityManager().addListener(CachedEntity.class, eventListener);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Subscribed %s on %s", this, getEntityManager()));
        }
    }

    @Override
    public void uninitialize() {
        getEntityManager().removeListener(CachedEntity.class, eventListener);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Unsubscribed %s from %s", this, getEntityManager()));
        }
    }

    /** Отлов событий удаления при работе с DbEntityManager */
    private class EntityManagerEventListener implements ObjectEventListener<CachedEntity> {
        @Override
        public void onCreated(CachedEntity entity) {
            // Relies on onCreated arriving before onDeleted within a transaction. For example, if
            // A is created and then A and B are deleted, only B gets a deletion record.
            getCreatedEntityIds().add(entity.getId());
        }

        @Override
        public void onUpdating(CachedEntity entity) {}

        @Override
        public void onUpdated(CachedEntity entity) {}

        @Override
        public void onDeleted(CachedEntity entity) {
            if (!getCreatedEntityIds().contains(entity.getId())) {
                createDeletedEntityIfNeeded(entity);
            }
        }

        // Идентификаторы сущностей, созданных в текущей транзакции
        private Set<Guid> getCreatedEntityIds() {
            // Creates and stores the set on first use in a transaction, so later calls in the same
            // transaction share it.
            Set<Guid> createdEntityIds = txLocalCreatedEntityIds.get();
            if (createdEntityIds == null) {
                createdEntityIds = Sets.newHashSet();
                txLocalCreatedEntityIds.set(createdEntityIds);
            }
            return createdEntityIds;
        }
    }
}
