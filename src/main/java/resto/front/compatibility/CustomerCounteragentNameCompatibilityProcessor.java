/*
 * In the import case detected by isImportingOnChain, fills in a counteragent name that arrived as
 * null on an incoming Customer. It prefers the stored customer's counteragent name and falls back
 * to the incoming customer's own name. A name that arrived non-null is kept, and the entity is
 * replicated in every case.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerCounteragentNameCompatibilityProcessor extends AbstractDataProcessor<Customer> {
    public CustomerCounteragentNameCompatibilityProcessor() {
        super(Customer.class);
    }

    /**
     * При импорте с ГОД, если имя контрагента не пришло, берётся имя контрагента сохранённого клиента,
     * а если его нет - имя самого клиента.
     */
    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        // Other directions pass the customer through untouched.
        if(isImportingOnChain(replicationContext)) {
            // Присланный клиент пришел без имени контрагента - не даём ему остаться пустым
            if(incomingCustomer.getCounteragentInfo() != null && incomingCustomer.getCounteragentInfo().getName() == null) {
                // The stored customer is read only when a name is actually missing.
                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
                // Example: an incoming counteragent name that is null, with a stored counteragent
                // name "A", gives "A". If nothing is stored, or the stored customer has no
                // counteragent info or a null name, and the incoming customer is named "B", the
                // result is "B". The fallback is itself null when the incoming customer has no
                // name.
                String counteragentNameToSet = originalCustomer != null && originalCustomer.getCounteragentInfo() != null && originalCustomer.getCounteragentInfo().getName() != null
                                ? originalCustomer.getCounteragentInfo().getName()
                                : (incomingCustomer.getName());
                incomingCustomer.getCounteragentInfo().setName(counteragentNameToSet);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentNameCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired(Class replicatedClass) {
        // Preload is reported as required for every class, whatever the argument.
        return true;
    }

}
