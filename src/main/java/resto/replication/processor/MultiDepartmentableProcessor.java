/*
 * Department filter for entities bound to several departments. It supplies the base filter with
 * the entity's departments and a way to clip them to a set of target department ids. Before the
 * base processing runs, an entity with no departments that reaches a chain node from a non-chain
 * source, and is not yet stored there, gets the source's RMS department.
 */
package resto.replication.processor;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

/**
 * Процессор для сущностей, привязанных к нескольким отделениям.
 * Выполняет стандартную фильтрацию по отделениям,
 * а также заполняет пустые отделения отделением источника, если целевой узел — сервер цепочки,
 * а сущности в его БД ещё нет.
 */
public class MultiDepartmentableProcessor extends AbstractDepartmentableFilter<MultiDepartmentableEntity> {

    /**
     * Fixes the processed class to MultiDepartmentableEntity; the public constructor lets a more
     * specific class be given.
     */
    protected MultiDepartmentableProcessor() {
        super(MultiDepartmentableEntity.class);
    }

    public MultiDepartmentableProcessor(@NotNull Class processingClass) {
        super(processingClass);
    }

    @Override
    public Collection<? extends DepartmentEntity> getDepartments(final MultiDepartmentableEntity entity) {
        // Returns the entity's own collection, which may be null.
        return entity.getDepartments();
    }

    @Override
    public @NotNull EntityReplicationAction clipDepartments(@NotNull final MultiDepartmentableEntity entity,
                                                            final Collection<Guid> targetDepartmentIds) {

        // A null department set stays null rather than becoming empty. Example: departments {A, B}
        // with target ids {B, C} become {B}.
        if (entity.getDepartments() != null) {
            HashSet<DepartmentEntity> departments = Sets.newHashSet(
                    Iterables.filter(entity.getDepartments(), departmentEntity -> targetDepartmentIds.contains(departmentEntity.getId()))
            );
            //noinspection unchecked
            entity.setDepartments(departments);
        }
        // The action is REPLICATE even when clipping leaves no departments.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull MultiDepartmentableEntity entity, ReplicationContext replicationContext) {
        //Сущность без отделений приходит на сервер цепочки: если её ещё нет в БД
        //и источник не является сервером цепочки, проставить отделение источника
        if (entity instanceof CachedEntity &&
                replicationContext.getSourceTargetPair().getTarget().isChainNode() &&
                entity.getDepartments() == null) {

            // The cast is guarded by the instanceof check above and gives access to the id for the
            // database lookup.
            CachedEntity cachedEntity = ((CachedEntity) entity);
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            CachedEntity savedEntity = em.get(TypesUtil.getDataClass(cachedEntity), cachedEntity.getId());
            // If the entity is already stored on the chain node, its null departments are passed
            // on unchanged.
            if (savedEntity == null) {
                ServerNode source = replicationContext.getSourceTargetPair().getSource();
                if (!source.isChainNode()) {
                    // Filled before the base call, so the base processing sees the source's
                    // department and not null.
                    entity.setDepartments(Sets.newHashSet(source.getRmsDepartment()));
                }
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }
}
