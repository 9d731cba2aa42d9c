/*
 * Keeps local signature images when a legal entity is replicated in. For each role among the
 * incoming entity's official employees, the code checks whether the locally stored entity has an
 * employee in the same role. If it does, that employee's signature image is copied onto the
 * incoming one before the base processor runs.
 */
package resto.chain.corporation.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.JurPerson;
import resto.chain.corporation.OfficialEmployee;
import resto.chain.corporation.OfficialEmployeeRole;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Компатибилити процессор для репликации факсимиле, чтобы не затереть образ подписи действующего сотрудника.
 */
public class FaximileOfficialEmployeesProcessor extends AbstractDataProcessor<JurPerson> {
    private final EntityManager entityManager;

    public FaximileOfficialEmployeesProcessor(EntityManager entityManager) {
        super(JurPerson.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull JurPerson remoteJurPerson,
            ReplicationContext replicationContext) {
        final JurPerson localJurPerson = entityManager.get(JurPerson.class, remoteJurPerson.getId());
        // A legal entity not yet stored locally is passed on unchanged, and roles with no local
        // employee keep their incoming image.
        if(localJurPerson != null) {
            for(Map.Entry<OfficialEmployeeRole, OfficialEmployee> officialEmployeeEntry : remoteJurPerson.getOfficialEmployees().entrySet()) {
                final OfficialEmployeeRole role = officialEmployeeEntry.getKey();
                final OfficialEmployee employee = officialEmployeeEntry.getValue();
                final OfficialEmployee localEmployee = localJurPerson.getOfficialEmployees().get(role);

                if(localEmployee != null) {
                    // The copy happens even when the local image is null, so a local employee
                    // without a signature clears the incoming one.
                    employee.setSignatureImage(localEmployee.getSignatureImage());
                }
            }
        }

        return super.processReplicatable(remoteJurPerson, replicationContext);
    }

    @Override
    public String getChangeId() {
        // Shares the change id of the XML adapter, which ties both classes to the same model
        // change.
        return FaximileOfficialEmployeesAdapter.CHANGE_ID;
    }
}
