/*
 * Forces the unit weight of a replicated product to one when its main unit reports itself as a
 * main unit, then always returns REPLICATE.
 */
package resto.replication.processor;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.replication.ReplicationContext;
import resto.utils.DecimalUtils;

public class FixProductUnitWeightProcessor extends AbstractDataProcessor<Product> {
    public FixProductUnitWeightProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product product, ReplicationContext replicationContext) {
        if (product.getMainUnit().isMainUnit()) {
            // The value is written only when it differs from one, so an equal weight is left
            // untouched.
            if (!DecimalUtils.areEqual(BigDecimal.ONE, product.getUnitWeight())) {
                product.setUnitWeight(BigDecimal.ONE);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
