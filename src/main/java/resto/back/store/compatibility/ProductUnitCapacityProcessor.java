/*
 * During replication, sets the unit capacity to one on products whose main unit is litres, then
 * hands the entity to the base processor; other products keep their capacity.
 */
package resto.back.store.compatibility;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.SystemMeasureUnit;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При репликации продукта проставляет емкость единицы продукта, равную единице,
 * если единицей учета продукта являются литры.
 */
public class ProductUnitCapacityProcessor extends AbstractDataProcessor<Product> {

    protected ProductUnitCapacityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
        // The enum name is the receiver of equalsIgnoreCase, so a null system name just fails the
        // match, while "lt" or "Lt" both match.
        if (SystemMeasureUnit.LT.name().equalsIgnoreCase(entity.getMainUnit().getSystemName())) {
            entity.setUnitCapacity(BigDecimal.ONE);
        }

        return super.processReplicatable(entity, replicationContext);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // The change id differs from the class name and is the value that identifies this
        // processor.
        return "AddingUnitCapacityToProduct";
    }
}
