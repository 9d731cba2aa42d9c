package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class CustomerConsentDatesAndNotificationCompatibilityProcessor extends AbstractDataProcessor<Customer> {
    public CustomerConsentDatesAndNotificationCompatibilityProcessor() {
        super(Customer.class);
    }


    /**
     * Импорт с ГОД на НОД: даты согласий и настройки уведомлений берутся из существующей записи.
     * Экспорт с НОД на ГОД: признак рекламных рассылок выставляется, если включено любое уведомление.
     */
    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incoming, ReplicationContext replicationContext) {

        if (isImportingOnChain(replicationContext)) {
            // Проверка на наличие сущности для переноса.
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The existing record is looked up by id; this processor asks for preload, which this
            // lookup depends on.
            Customer existing = em.get(Customer.class, incoming.getId());

            if (existing == null) {
                // A null promotional flag counts as on; only an explicit FALSE turns all three
                // off.
                boolean onAll = !Boolean.FALSE.equals(incoming.isReceivesPromotionalNotifications());
                // Если клиента не было, проставляем все в то же значение, что и признак третьей настройки.
                incoming.setReceivesOrderStatusNotifications(onAll);
                incoming.setReceivesLoyaltySystemNotifications(onAll);
            } else {
                // Consent and processing dates are never taken from the chain side; copies of the
                // local values are set instead.
                incoming.setConsentDateFrom(DateUtils.copyDate(existing.getConsentDateFrom()));
                incoming.setConsentDateTo(DateUtils.copyDate(existing.getConsentDateTo()));
                incoming.setProcessingDateFrom(DateUtils.copyDate(existing.getProcessingDateFrom()));
                incoming.setProcessingDateTo(DateUtils.copyDate(existing.getProcessingDateTo()));

                // Если в существующей записи все настройки совпадали - остальные две выставляем по пришедшей настройке рассылок
                if (existing.isReceivesNotificationsAllSame()) {
                    // If the local flags were all equal, the incoming promotional flag sets all
                    // three, e.g. local all true and incoming false gives all false.
                    boolean onAll = incoming.isReceivesPromotionalNotifications();
                    incoming.setReceivesOrderStatusNotifications(onAll);
                    incoming.setReceivesLoyaltySystemNotifications(onAll);
                } else {
                    // Если существующие настройки не едины -- и прежние доп.настройки, и настройку рассылок
                    // оставляем старыми
                    incoming.setReceivesOrderStatusNotifications(existing.isReceivesOrderStatusNotifications());
                    incoming.setReceivesLoyaltySystemNotifications(existing.isReceivesLoyaltySystemNotifications());
                    incoming.setReceivesPromotionalNotifications(existing.isReceivesPromotionalNotifications());
                }
            }

            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // On export the single promotional flag stands for all three: it is true if any
            // notification is on.
            incoming.setReceivesPromotionalNotifications(incoming.isReceivesAnyNotifications());
            return EntityReplicationAction.REPLICATE;
        }

        // Replication is never blocked; only field values change.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerConsentDatesAndNotificationCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired(Class replicatedClass) {
        return true;
    }

}
