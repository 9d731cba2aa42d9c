/*
 * Adjusts each incoming replicated customer by looking it up in the local entity manager by id
 * and, when a stored copy exists, overwriting three of its fields with the stored values before
 * returning REPLICATE. isPreloadRequired answers true for any class passed to it.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор для совместимости.
 * Для уже сохранённого кастомера оставляет дату последнего заказа, пол и признак
 * уведомлений о статусе заказа из хранилища, а не из входящих данных.
 */
public class CustomerDateLastOrderCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerDateLastOrderCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext ctx) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A null result means the customer is not stored locally yet, and the incoming values are
        // then kept as they are.
        final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        if (originalCustomer != null) {
            incomingCustomer.setLastOrderDate(originalCustomer.getLastOrderDate());
            incomingCustomer.setGender(originalCustomer.getGender());
            incomingCustomer.setReceivesOrderStatusNotifications(originalCustomer.isReceivesOrderStatusNotifications());
        }
        // REPLICATE is returned on both branches, so this processor only rewrites fields and never
        // filters a customer out.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public boolean isPreloadRequired(Class replicatedClass) {
        return true;
    }

    @Override
    public String getChangeId() {
        return "CustomerDateLastOrderCompatibilityProcessor";
    }
}
