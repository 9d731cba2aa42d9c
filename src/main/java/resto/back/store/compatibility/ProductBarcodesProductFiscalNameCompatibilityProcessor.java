/*
 * Replication processor for products that adds no behavior of its own. processReplicatable just
 * delegates to the base class, so it differs only in being registered for Product and in its
 * change id.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductBarcodesProductFiscalNameCompatibilityProcessor extends AbstractDataProcessor<Product> {

    /**
     * This identifier text differs from the class name, and getChangeId returns it as stored.
     */
    public static final String CHANGE_ID = "ProductBarcodesGs1NameCompatibilityProcessor";

    protected ProductBarcodesProductFiscalNameCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product newProduct, ReplicationContext replicationContext) {
        return super.processReplicatable(newProduct, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
