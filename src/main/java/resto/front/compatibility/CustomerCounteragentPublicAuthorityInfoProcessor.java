/*
 * During Customer replication, replaces the public authority info in the incoming customer's
 * counteragent info with the value from the customer stored under the same id. It does this in
 * every replication direction. The entity is always replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerCounteragentPublicAuthorityInfoProcessor extends AbstractDataProcessor<Customer> {
    public CustomerCounteragentPublicAuthorityInfoProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        // Присланный клиент может прийти без PublicAuthorityInfo, поэтому значение берётся из уже сохранённого клиента,
        // чтобы оно не стёрлось
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        // A new customer, or an incoming customer without counteragent info, is left unchanged. A
        // stored customer without counteragent info makes the incoming value null. Example: a
        // stored value P and an incoming value Q give P.
        if (originalCustomer != null && incomingCustomer.getCounteragentInfo() != null) {
            incomingCustomer.getCounteragentInfo().setPublicAuthorityInfo(originalCustomer.getCounteragentInfo() != null
                ? originalCustomer.getCounteragentInfo().getPublicAuthorityInfo()
                : null);
        }
        // The processor only adjusts fields and never skips the entity.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentPublicAuthorityInfoProcessor";
    }

    @Override
    public boolean isPreloadRequired(Class replicatedClass) {
        // Preload is reported as required for every class, whatever the argument.
        return true;
    }
}
