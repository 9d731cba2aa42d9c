/*
 * During import onto the chain, stamps each incoming customer with fresh local and global
 * revisions through RevisionHelper. Every customer is replicated, since the method returns
 * REPLICATE without consulting the base implementation.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.RevisionHelper;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerLocalRevisionProcessor extends AbstractDataProcessor<Customer> {
    protected CustomerLocalRevisionProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer customer, ReplicationContext replicationContext) {
        // Outside a chain import, the revisions are left as they were received.
        if (isImportingOnChain(replicationContext)) {
            RevisionHelper.updateLocalRevision(customer);
            RevisionHelper.updateGlobalRevision(customer);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "AddLocalRevisionToCustomer";
    }
}
