/*
 * During Customer replication, replaces the recipient code in the incoming customer's counteragent
 * info with the code from the customer stored under the same id. It does this in every replication
 * direction. The entity is always replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerCounteragentRecipientCodeCompatibilityProcessor extends AbstractDataProcessor<Customer> {
    public CustomerCounteragentRecipientCodeCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        // Присланный клиент может прийти без RecipientCode, поэтому значение берётся из уже сохранённого клиента,
        // чтобы оно не стёрлось
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        // A new customer, or an incoming customer without counteragent info, is left unchanged. A
        // stored customer without counteragent info makes the incoming code null. Example: a
        // stored code R and an incoming code S give R.
        if (originalCustomer != null && incomingCustomer.getCounteragentInfo() != null) {
            incomingCustomer.getCounteragentInfo().setRecipientCode(originalCustomer.getCounteragentInfo() != null
                ? originalCustomer.getCounteragentInfo().getRecipientCode()
                : null);
        }
        // The processor only adjusts fields and never skips the entity.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentRecipientCodeCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired(Class replicatedClass) {
        // Preload is reported as required for every class, whatever the argument.
        return true;
    }
}
