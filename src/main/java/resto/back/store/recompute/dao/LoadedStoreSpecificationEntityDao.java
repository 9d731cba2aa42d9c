/*
 * Looks up store specifications in memory by the department set predicate they apply to, using an
 * indexed view that the constructor registers with the entity manager.
 */
package resto.back.store.recompute.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.back.store.SetPredicate;
import resto.back.store.StoreSpecificationEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class LoadedStoreSpecificationEntityDao {

    /**
     * Groups entities by FUNCTION_STORE_SPECIFICATION using equality, and orders each group by
     * FUNCTION_DATE_TO in descending order with null dates placed last.
     */
    private final DefaultIndexedView<StoreSpecificationEntity, SetPredicate<DepartmentEntity>, Date, Guid>
            indexByStorePredicate = DefaultIndexedView.createIndexedView(
            "StoreSpecificationEntity_byStorePredicate",
             StoreSpecificationEntity.FUNCTION_STORE_SPECIFICATION,
             IndexHashingStrategy.EQUALITY,
             Predicates.<StoreSpecificationEntity>alwaysTrue(),
             StoreSpecificationEntity.FUNCTION_DATE_TO,
             Ordering.natural().reverse().nullsLast(),
             false);

    public LoadedStoreSpecificationEntityDao(AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(StoreSpecificationEntity.class, indexByStorePredicate);
    }


    /**
     * Returns the first entity of the predicate's group in that order, which is the one with the
     * latest non-null end date. Returns null when the group is empty.
     */
    @Nullable
    public StoreSpecificationEntity getEntityByStoreSetPredicate(SetPredicate<DepartmentEntity> predicate) {
        return Iterables.getFirst(indexByStorePredicate.getAll(predicate), null);
    }
}
