/*
 * Filters delivery restrictions during replication by geocoding service. Entities whose geocode
 * service type is OPENSTREETMAP or TWOGIS get NOT_REPLICATE, and any other type, including null,
 * gets REPLICATE.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.geocode.DeliveryGeocodeServiceType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Не реплицирует ограничения доставки, если выбран геокодер 2ГИС или OpenStreetMap.
 */
public class DeliveryGeocodeCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    public DeliveryGeocodeCompatibilityProcessor() {
        super(DeliveryRestrictions.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions entity,
            ReplicationContext replicationContext) {
        final DeliveryGeocodeServiceType serviceType = entity.getDeliveryGeocodeServiceType();
        // This processor does not defer to the base class; the decision depends only on the
        // service type field.
        return serviceType == DeliveryGeocodeServiceType.OPENSTREETMAP || serviceType == DeliveryGeocodeServiceType.TWOGIS
               ? EntityReplicationAction.NOT_REPLICATE
               : EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ItemCategoryInProductProcessor";
    }
}
