/*
 * Adjusts service fee records as they move through replication. When exporting on the chain, it
 * prunes the fee's discount-type-to-service map down to entries the target department can see, and
 * sends a fee left with nothing as deleted. When importing on a restaurant node, it deletes any
 * other stored fee already bound to the same service product or discount type as the incoming fee.
 */
package resto.replication.processor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.dao.LoadedProductsDao;
import resto.core.RestoServiceLocator;
import resto.front.ServiceFee;
import resto.front.order.discount.DiscountType;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class ServiceFeeProcessor extends AbstractDataProcessor<ServiceFee> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public ServiceFeeProcessor() {
        super(ServiceFee.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFee entity, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            Map<DiscountType, Product> serviceByDiscountType = entity.getServiceByDiscountType();
            // removeIf edits the entity's own map, so the pruned map is what gets replicated. An
            // entry is dropped if its discount type is limited to departments excluding the
            // target, or if its product's parent is not visible to the target. A null department
            // list or a null parent counts as visible.
            serviceByDiscountType.entrySet().removeIf(entry -> {
                DiscountType discountType = entry.getKey();
                boolean isNotVisibleDiscountType = discountType.getDepartments() != null
                        && !discountType.getDepartments().contains(replicationContext.getTargetDepartmentForCriteria());
                Product product = entry.getValue();
                boolean isNotVisibleProduct = product.getParent() != null
                        && !product.getParent().isVisibleFor(replicationContext.getTargetDepartmentForCriteria());
                return isNotVisibleDiscountType || isNotVisibleProduct;
            });
            // Example: a fee whose two discount types are both limited to other departments ends
            // up empty and is replicated as deleted.
            if (serviceByDiscountType.isEmpty()) {
                return EntityReplicationAction.REPLICATE_AS_DELETED;
            } else {
                return EntityReplicationAction.REPLICATE;
            }
        } else if (isImportingOnRms(replicationContext)) {
            LoadedProductsDao productsDao = RestoServiceLocator.get(LoadedProductsDao.class);
            // Products and discount types are checked in two passes. A stored fee is deleted only
            // when its id differs from the incoming one, so re-importing the same fee never
            // deletes itself.
            for (Product service : entity.getServiceByDiscountType().values()) {
                ServiceFee existingFee = productsDao.getServiceFee(service);
                if (existingFee != null && !existingFee.getId().equals(entity.getId())) {
                    existingFee.delete();
                    LOG.warn.format("Service fee %s removed by %s due to overall product %s.", existingFee.getId(), entity.getId(), service.getId());
                }
            }
            for (DiscountType discountType : entity.getServiceByDiscountType().keySet()) {
                ServiceFee existingFee = productsDao.getServiceFee(discountType);
                if (existingFee != null && !existingFee.getId().equals(entity.getId())) {
                    existingFee.delete();
                    LOG.warn.format("Service fee %s removed by %s due to overall discount type %s.", existingFee.getId(), entity.getId(), discountType.getId());
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
