/*
 * On import, strips cash-desk purchasing from service products. For each SERVICE product other
 * than the two predefined rounding products, canBuyFromCashdesk is cleared and the invoice
 * supplier is removed. Other product types and all exports pass through unchanged, and the entity
 * is always replicated.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ServiceCanBuyFromCashdeskProcessor extends AbstractDataProcessor {

    protected ServiceCanBuyFromCashdeskProcessor() {
        super(Product.class);
    }

    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
        // The two rounding products are recognised by id and keep both their flag and their
        // supplier.
        if (isImporting(replicationContext)
                && entity.getType() == ProductType.SERVICE
                && !entity.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId())
                && !entity.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
            // Setters run only when the value would actually change, so a product that is already
            // cleared is left untouched.
            if (entity.isCanBuyFromCashdesk()) {
                entity.setCanBuyFromCashdesk(false);
            }
            if (entity.getInvoiceSupplier() != null) {
                entity.setInvoiceSupplier(null);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ServiceCanBuyFromCashdeskProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Object o, ReplicationContext replicationContext) {
        return processReplicatable((Product) o, replicationContext);
    }
}
