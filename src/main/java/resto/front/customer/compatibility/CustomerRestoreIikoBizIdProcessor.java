/*
 * When importing, copies the iikoBiz information from the locally stored customer with the same id
 * onto the incoming customer, so the stored value is kept in place of the incoming one. The base
 * processing then decides the replication action.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerRestoreIikoBizIdProcessor extends AbstractDataProcessor<Customer> {
    public CustomerRestoreIikoBizIdProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer entity, ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (isImporting(replicationContext)) {
            final Customer existing = em.get(Customer.class, entity.getId());
            // A customer not yet stored locally keeps whatever iikoBiz info it arrived with.
            if (existing != null) {
                entity.setIikoBizInfo(existing.getIikoBizInfo());
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public boolean isPreloadRequired(Class replicatedClass) {
        return false;
    }
}
