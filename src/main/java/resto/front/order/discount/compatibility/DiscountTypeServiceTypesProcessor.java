/*
 * Gives discount types that arrive by import into the chain a full set of service types when
 * theirs is null, so such a type covers every OrderServiceType value. The entity is replicated in
 * every case, changed or not.
 */
package resto.front.order.discount.compatibility;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderServiceType;
import resto.front.order.discount.DiscountType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DiscountTypeServiceTypesProcessor extends AbstractDataProcessor<DiscountType> {

  protected DiscountTypeServiceTypesProcessor() {
    super(DiscountType.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull DiscountType discountType, ReplicationContext replicationContext) {
    if (isImportingOnChain(replicationContext) && discountType.getServiceTypesNullable() == null) {
      discountType.setServiceTypes(Sets.newHashSet(OrderServiceType.values()));
    }

    return EntityReplicationAction.REPLICATE;
  }

  @Override
  public String getChangeId() {
    return DiscountTypeServiceTypesProcessor.class.getSimpleName();
  }
}
