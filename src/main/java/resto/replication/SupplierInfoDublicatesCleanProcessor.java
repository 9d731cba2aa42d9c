/*
 * Processes each replicated SupplierInfo by deleting every other stored SupplierInfo with the same
 * supplier, native product and container id, and then always lets the incoming entity replicate.
 * References are compared by entity id, so two different objects with the same id count as equal.
 */
package resto.replication;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.store.SupplierInfo;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Functions;

/**
 * Удаляет дубликаты SupplierInfo.
 */
public class SupplierInfoDublicatesCleanProcessor extends AbstractDataProcessor<SupplierInfo> {
    protected SupplierInfoDublicatesCleanProcessor() {
        super(SupplierInfo.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final SupplierInfo processingSupplierInfo,
                                                          ReplicationContext replicationContext) {
        // All SupplierInfo entities are loaded for every processed entity, so the cost of each
        // call grows with the size of the table.
        Collection<SupplierInfo> supplierInfos = RestoServiceLocator.get(EntityManager.class).getAll(SupplierInfo.class);
        Collection<SupplierInfo> toDelete = Functions.filter(supplierInfos, new Predicate<SupplierInfo>() {
            @Override
            public boolean apply(SupplierInfo si) {
                // A record is a duplicate when all three keys match and its id differs, which
                // keeps the entity being processed from being deleted itself.
                return isRefEquals(si.getSupplier(), processingSupplierInfo.getSupplier())
                        && isRefEquals(si.getNativeProduct(), processingSupplierInfo.getNativeProduct())
                        && Objects.equal(si.getContainerId(), processingSupplierInfo.getContainerId())
                        && !Objects.equal(si.getId(), processingSupplierInfo.getId());
            }

            private boolean isRefEquals(CachedEntity entity1, CachedEntity entity2) {
                // True when both references are the same object, including both null, or both are
                // non-null with equal ids; exactly one null gives false.
                return entity1 == entity2 || (entity1 != null && entity2 != null && entity1.getId().equals(entity2.getId()));
            }
        });
        RestoServiceLocator.get(EntityManager.class).deleteAll(toDelete);
        // REPLICATE is returned whether or not anything was deleted.
        return EntityReplicationAction.REPLICATE;
    }
}
