/*
 * Rewrites DeliverySmsSendingSettings as they are exported along the chain, so the receiving side
 * gets no entry for the unconfirmed-delivery event or the delivered event. The delivered setting
 * is moved under the closed event key. In every context the entity is still replicated, and
 * outside export it is left unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliverySmsSendingEventType;
import resto.front.delivery.DeliverySmsSendingSetting;
import resto.front.delivery.DeliverySmsSendingSettings;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обработчик настроек отправок СМС для отмены нового типа "Доставка не подтверждена"
 */
public class DeliverySmsUnconfirmedDeliveredCompatibilityProcessor extends AbstractDataProcessor<DeliverySmsSendingSettings> {

    public DeliverySmsUnconfirmedDeliveredCompatibilityProcessor() {
        super(DeliverySmsSendingSettings.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(final @NotNull DeliverySmsSendingSettings entity, final ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // The unconfirmed setting is dropped outright, with no replacement key.
            entity.getSettings().remove(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_UNCONFIRMED);
            DeliverySmsSendingSetting settingForDelivered = entity.getSettings().remove(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_DELIVERED);
            //Настройку для "доставлено" переносим на "закрыто"
            if (settingForDelivered != null) {
                // Map put overwrites any setting already stored for the closed event, so when both
                // existed the former delivered setting wins.
                entity.getSettings().put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_CLOSED, settingForDelivered);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DeliverySmsUnconfirmedDeliveredCompatibilityProcessor";
    }
}
