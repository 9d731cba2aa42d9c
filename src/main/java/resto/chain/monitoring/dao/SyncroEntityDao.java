/*
 * Indexes SynchroEntity objects by department in memory and answers per-department lookups from
 * that index. The constructor registers the index with the entity manager for the SynchroEntity
 * class. getOrCreateFor calls getFor and saves a new entry when nothing is found.
 */
package resto.chain.monitoring.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.KeyedSortedSet;
import resto.rpc.NotTransacted;

public class SyncroEntityDao {
    private final DefaultIndexedView<SynchroEntity, DepartmentEntity, Guid, Guid> indexSynchroEntityByDepartment;
    private final EntityManager em;

    public SyncroEntityDao(AbstractMemoryEntityManager em) {
        // The key is the entity's department, hashed by identity. Every entity is accepted, and
        // both orderings use the entity id.
        this.indexSynchroEntityByDepartment = new DefaultIndexedView(
            "SyncroEntity_department",
            synchroEntity -> ((SynchroEntity) synchroEntity).getDepartment(),
            IndexHashingStrategy.IDENTITY,
            Predicates.alwaysTrue(),
            Entity.FUNCTION_ID,
            Ordering.natural(),
            Entity.FUNCTION_ID,
            Ordering.natural()
        );
        this.em = em;
        em.addIndexedView(SynchroEntity.class, indexSynchroEntityByDepartment);
    }

    @Transactional
    @NotNull
    public SynchroEntity getOrCreateFor(@NotNull DepartmentEntity department) {
        SynchroEntity synchroEntity = getFor(department);
        if (synchroEntity == null) {
            // A missing entry starts as NODATA with null dates under a fresh Guid.
            synchroEntity = new SynchroEntity(Guid.next(), department, SynchroEntityStatus.NODATA, null, null);
            em.save(synchroEntity);
        }
        return synchroEntity;
    }

    @NotTransacted
    @Nullable
    public SynchroEntity getFor(@NotNull DepartmentEntity department) {
        KeyedSortedSet<SynchroEntity, Guid> entities = indexSynchroEntityByDepartment.getElements(department);
        // getElements gives null for a department with no entry. If several entities share one
        // department, the first in the index order is returned.
        return entities == null ? null : entities.first();
    }
}
