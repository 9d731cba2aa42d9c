/*
 * Gives products in the predefined payment item category the ADVANCE transfer type during
 * replication, then passes the entity to the base processor. Products with no category or another
 * category pass through unchanged.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductItemCategory;
import resto.back.store.ProductTransferType;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При репликации продукта проставляет ему ProductTransferType.ADVANCE,
 * если категория продукта - PRODUCT_ITEM_CATEGORY_PAYMENT.
 */
public class ProductTransferTypeProcessor extends AbstractDataProcessor<Product> {

    public static final String CHANGE_ID = "ProductTransferTypeProcessor";

    public ProductTransferTypeProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
        ProductItemCategory productItemCategory = entity.getItemCategory();
        // A product may have no item category, so it is skipped instead of dereferenced. The match
        // compares ids with equals, so any category object carrying the payment category's id
        // qualifies.
        if (productItemCategory != null && productItemCategory.getId().equals(PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getId())) {
            entity.setTransferType(ProductTransferType.ADVANCE);
        }

        // This processor only adjusts the entity; the replication action comes from the base
        // class.
        return super.processReplicatable(entity, replicationContext);
    }

    /**
     * @return уникальный идентификатор процессора в приложении
     */
    @Override
    public String getChangeId() {
        // The shared constant is the identifier, so renaming it changes the processor's change id.
        return CHANGE_ID;
    }

}
