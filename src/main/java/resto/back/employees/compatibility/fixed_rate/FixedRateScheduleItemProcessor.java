/*
 * Keeps schedule items that use a fixed tariff or have penalties turned off away from the
 * receiving side. On export from the chain such items are sent as deleted, and on import to the
 * chain local deletion of them is refused. Both directions use one shared predicate over the
 * item's schedule type.
 */
package resto.back.employees.compatibility.fixed_rate;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleTariffType;
import resto.back.employees.ScheduleType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class FixedRateScheduleItemProcessor extends AbstractDataProcessor<EmployeeScheduleItem> {

    private static final String CHANGE_ID = "FixedRateScheduleItemProcessor";

    public FixedRateScheduleItemProcessor() {
        super(EmployeeScheduleItem.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EmployeeScheduleItem scheduleItem, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext) && isScheduleItemWithNewFeatures(scheduleItem)) {
            // When exporting on the chain, a matching item is replicated as deleted rather than as
            // itself; all other cases replicate normally.
            return EntityReplicationAction.REPLICATE_AS_DELETED;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull EmployeeScheduleItem scheduleItem, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && isScheduleItemWithNewFeatures(scheduleItem)) {
            // Запрещаем локальное удаление объекта, если он создан на РМС с новым обновлением
            return false;
        }
        return true;
    }

    /**
     * True for a fixed tariff or when penalties are disabled, and either condition is enough: for
     * example, a per-hour type with penalties off still counts.
     */
    private boolean isScheduleItemWithNewFeatures(EmployeeScheduleItem scheduleItem) {
        final ScheduleType scheduleType = scheduleItem.getScheduleType();
        return scheduleType.getTariffType() == ScheduleTariffType.FIXED || !scheduleType.isPenaltyEnabled();
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
