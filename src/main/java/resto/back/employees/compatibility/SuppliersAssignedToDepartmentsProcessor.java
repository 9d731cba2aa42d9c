/*
 * Adjusts supplier users arriving from an RMS during an import on the chain so that their
 * department assignment comes from the chain's own stored copy of the user rather than from the
 * incoming data. All other users, and every other replication direction, pass through to the base
 * processing unchanged.
 */
package resto.back.employees.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class SuppliersAssignedToDepartmentsProcessor extends AbstractDataProcessor<User> {

    private static final String CHANGE_ID = "SuppliersAssignedToDepartmentsProcessor";

    protected SuppliersAssignedToDepartmentsProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User userFromRms, ReplicationContext replicationContext) {
        // Only users who are suppliers but not employees, during an import on the chain, are
        // adjusted; everyone else goes straight to the base processing.
        if (!isImportingOnChain(replicationContext) || !userFromRms.isSupplier() || userFromRms.isEmployee()) {
            return super.processReplicatable(userFromRms, replicationContext);
        }
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Looks up the chain's stored user with the same id. When none exists, the incoming
        // assignment is cleared, so a newly seen supplier arrives with no departments.
        final User userOnChain = em.get(User.class, userFromRms.getId());
        if (userOnChain == null) {
            userFromRms.setAssignedDepartments(null);
        } else {
            userFromRms.setAssignedDepartments(userOnChain.getAssignedToDepartments());
        }
        return super.processReplicatable(userFromRms, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
