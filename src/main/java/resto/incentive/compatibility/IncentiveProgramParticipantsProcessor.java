/*
 * Fills an incentive program's selected roles from the main role of each of its employees, then
 * replicates it. A program whose employee collection is null is not replicated and its roles are
 * not touched.
 */
package resto.incentive.compatibility;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramParticipantsProcessor extends AbstractDataProcessor<IncentiveProgram> {
    private static final String CHANGE_ID = "IncentiveProgramParticipantsProcessor";

    public IncentiveProgramParticipantsProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        if (incentiveProgram.getEmployees() == null) {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        // Roles are collected into a set, so employees who share a main role give one entry; for
        // example, employees with roles A, A and B give {A, B}.
        incentiveProgram.setSelectedRoles(incentiveProgram.getEmployees().stream()
                .map(User::getMainRole).collect(Collectors.toSet()));
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
