package resto.replication.processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

/**
 * Если у нового объекта отделение не указано - устанавливает ему отделение источника репликации.
 * <p>
 * Таким образом, позволяет не заполнять поле отделений в объектах с фронта, а присвоить его при репликации.
 */
public abstract class AbstractDepartmentLinker<T> extends AbstractDataProcessor<T> {

    protected AbstractDepartmentLinker(@NotNull Class<? extends T> processingClass) {
        super(processingClass);
    }

    /**
     * Возвращает текущее отделение у объекта
     *
     * @param entity процессируемый объект
     * @return отделение. Если отделение не задано - то null
     */
    @Nullable
    protected abstract DepartmentEntity getDepartment(@NotNull T entity);

    /**
     * Проставляет заданное отделение
     *
     * @param entity процессируемый объект
     * @param department устанавливаемое отделение
     */
    protected abstract void setDepartment(@NotNull T entity, @NotNull DepartmentEntity department);

    /**
     * Если сущность насыщена отделением - отлично!
     * А если нет - то проставим ей отделение
     */
    @NotNull
    @Override
    public EntityReplicationAction processReplicatable(@NotNull T entity, ReplicationContext replicationContext) {
        // Only a non-chain source has a single department to assign; data coming from a chain node
        // is left untouched.
        ServerNode source = replicationContext.getSourceTargetPair().getSource();
        if (!source.isChainNode()) {
            DepartmentEntity sourceDepartment = source.getRmsDepartment();
            // A source with no department gives nothing to link, and the entity still replicates
            // unchanged.
            if (sourceDepartment != null) {
                EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                // The stored copy is looked up only for cached entities of the processing class;
                // otherwise existing stays null and the entity counts as new.
                T existing = getProcessingClass().isAssignableFrom(entity.getClass()) && entity instanceof CachedEntity
                        ? getProcessingClass().cast(entityManager.get(entity.getClass().asSubclass(CachedEntity.class), ((CachedEntity) entity).getId()))
                        : null;
                linkToSourceDepartment(entity, existing, sourceDepartment);
            }
        }
        // Linking never blocks replication: every path returns REPLICATE.
        return EntityReplicationAction.REPLICATE;
    }

    protected void linkToSourceDepartment(@NotNull T entity, @Nullable T existing, @NotNull DepartmentEntity sourceDepartment) {
        // Only a new entity with no department gets the source department; an entity already
        // stored keeps whatever department the incoming data carries, even none.
        if (getDepartment(entity) == null && existing == null) {
            setDepartment(entity, sourceDepartment);
        }
    }

}
