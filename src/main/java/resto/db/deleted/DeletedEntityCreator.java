package resto.db.deleted;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.menu.PriceListItem;
import resto.config.ServerComponent;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.index.ClassMultiMap;
import resto.utils.log4j.RestoLogger;

/**
 * Фабрика для создания записей в {@link DeletedEntity таблице DeletedEntity}.
 */
public abstract class DeletedEntityCreator implements ServerComponent{

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private TransactionIsReplicatableDiscriminator accountingTransactionProcessor;

    protected ClassMultiMap<Boolean> replicatedClasses;

    protected DeletedEntityCreator(@NotNull final TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        this.replicatedClasses = ClassMultiMap.newInstance();
        this.accountingTransactionProcessor = accountingTransactionProcessor;
    }

    /**
     * Each given class is registered with true. The two fixed classes are then added with false
     * after the loop.
     */
    protected DeletedEntityCreator(@NotNull final Set<Class<? extends CachedEntity>> replicatedClasses, @NotNull final TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        this(accountingTransactionProcessor);
        for (final Class<? extends CachedEntity> cls: replicatedClasses) {
            this.replicatedClasses.add(cls, true);
        }
        // эти классы всегда не попадают в распределение
        this.replicatedClasses.add(PreparedAssemblyChart.class, false);
        this.replicatedClasses.add(PriceListItem.class, false);
    }

    protected abstract EntityManager getEntityManager();

    @Override
    public abstract void initialize();

    public abstract void uninitialize();


    /** Пытается создать запись в таблице удаленных данных. Это возможно если:
     * - для сущности разрешено создание записи об удалении
     * - сущность  относится к классу сущностей подлежащих распределению
     * - сущность - не проводка, которая не подлежит распределению
     * @param entity удаленная сущность
     * @return признак создания записи
     */
    protected boolean createDeletedEntityIfNeeded(final CachedEntity entity) {
        // The disabled flag skips exactly one record. It is switched back on here, so the next
        // deletion of this instance is recorded unless the flag is cleared again.
        if (!entity.isCreateDeletedEntityEnabled()) {
            entity.setCreateDeletedEntityEnabled(true);
            return false;
        }
        final Class<? extends CachedEntity> cls = TypesUtil.getDataClass(entity);
        // An empty lookup result means the class was never registered, and a false entry means it is
        // excluded, so no record is written for it.
        final Collection<Boolean> registrations = this.replicatedClasses.getAll(cls);
        if (registrations.isEmpty() || registrations.contains(false)) {
            return false;
        }
        // Transactions get a second, per-instance check through the discriminator given to the
        // constructor.
        if (entity instanceof AccountingTransaction
                && !this.accountingTransactionProcessor.isReplicatable((AccountingTransaction) entity)) {
            // не кидаем в АВИ проводки, не подлежащие распределению
            return false;
        }

        // все выполнено - кидаем в АВИ
        final DeletedEntity deletedEntity = createDeletedEntity(entity);
        // The record is saved only after every check passes. True is returned only when a record
        // was handed to the entity manager.
        getEntityManager().save(deletedEntity);
        return true;
    }

    /**
     * The department id stays null when the entity is not Departmentable or has no department.
     * Such records match any department filter in listDeletedItemIdsDb.
     */
    public static DeletedEntity createDeletedEntity(final CachedEntity entity) {
        Guid depId = null;
        if (entity instanceof Departmentable) {
            final DepartmentEntity dep = ((Departmentable) entity).getDepartment();
            if (dep != null) {
                depId = dep.getId();
            }
        }
        final DeletedEntity result = new DeletedEntity(entity, depId);
        // This guard avoids formatting both objects when trace is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("created %s for %s", result, entity));
        }
        return result;
    }

}
