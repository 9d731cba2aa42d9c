/*
 * Keeps a group's stored department from being overwritten when replication imports on the chain.
 * Before the base processing runs, an incoming Group whose persisted copy already has a different
 * department gets that stored department put back, and a warning is logged.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class RestoreGroupDepartmentProcessor extends AbstractDataProcessor<Group> {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    protected RestoreGroupDepartmentProcessor() {
        super(Group.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Group newGroup, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Group oldGroup = em.get(Group.class, newGroup.getId());
            // Only a stored non-null department is protected; a new group, or one whose stored
            // department is null, keeps whatever department arrives, even null.
            if (oldGroup != null && oldGroup.getDepartment() != null && !Objects.equals(oldGroup.getDepartment(), newGroup.getDepartment())) {
                LOG.warn.format("Group (%s) department was changed on replicating RMS to (%s). Restoring old department (%s).",
                        newGroup, newGroup.getDepartment(), oldGroup.getDepartment());
                newGroup.setDepartment(oldGroup.getDepartment());
            }
        }
        return super.processReplicatable(newGroup, replicationContext);
    }
}
