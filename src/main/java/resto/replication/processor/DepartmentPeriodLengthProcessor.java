/*
 * Clears the period length of each replicated Department when the running edition is not a chain
 * edition. It always returns REPLICATE, so it changes data but never drops an entity.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Department;
import resto.customization.EditionManager;
import resto.replication.ReplicationContext;

public class DepartmentPeriodLengthProcessor extends AbstractDataProcessor<Department> {

    public static final String CHANGE_ID = "DepartmentPeriodLengthProcessor";

    public DepartmentPeriodLengthProcessor() {
        super(Department.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Department department, ReplicationContext replicationContext) {

        // вне сетевой редакции длина периода подразделения сбрасывается
        if(!EditionManager.getInstance().current().isChain()) {
            department.setPeriodLength(null);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
