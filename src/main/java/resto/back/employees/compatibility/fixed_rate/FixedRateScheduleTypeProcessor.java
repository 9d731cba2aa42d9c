/*
 * On export from the chain, marks schedule types with a fixed tariff or disabled penalties as
 * deleted. On the first export pass it also bumps the revision of each schedule item of the target
 * RMS department that uses the type, then requests a repeated pass so those items are sent again.
 * The repeat flag set in the first pass is what causes the second pass, and the second pass skips
 * the bumping. On import to the chain, a type carrying a tariff becomes per-hour and penalties are
 * always enabled.
 */
package resto.back.employees.compatibility.fixed_rate;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleTariffType;
import resto.back.employees.ScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class FixedRateScheduleTypeProcessor extends AbstractDataProcessor<ScheduleType> {

    private static final String CHANGE_ID = "FixedRateScheduleTypeProcessor";
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Entity manager passed in at construction; it runs the transaction and loads all schedule
     * items.
     */
    private EntityManager em;

    public FixedRateScheduleTypeProcessor(EntityManager entityManager) {
        super(ScheduleType.class);
        this.em = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ScheduleType scheduleType, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            if (scheduleType.getTariffType() == ScheduleTariffType.FIXED || !scheduleType.isPenaltyEnabled()) {
                // The deletion mark is set before the repeat check, so the type is hidden on both
                // the first and the repeated export.
                scheduleType.setDeleted(true);
            }
            // On the repeated export the revisions were already bumped. Bumping them again would
            // set the repeat flag once more whenever matching items exist, so this return ends the
            // cycle.
            if (replicationContext.isDataExportRepeated()) {
                return EntityReplicationAction.REPLICATE;
            }
            em.runTransacted(() -> {
                DepartmentEntity department = replicationContext.getSourceTargetPair().getTarget().getRmsDepartment();
                // Loads every schedule item and keeps only those whose department equals the
                // target's RMS department and whose schedule type has the same id; the hash set
                // holds the result for bumping and counting.
                Collection<EmployeeScheduleItem> scheduleItems = Sets.newHashSet(Collections2.filter(em.getAll(EmployeeScheduleItem.class),
                        scheduleItem -> isSameDepartmentAndScheduleType(department, scheduleType, scheduleItem)));
                for (EmployeeScheduleItem scheduleItem : scheduleItems) {
                    scheduleItem.bumpRevision();
                }
                if (!scheduleItems.isEmpty()) {
                    LOG.info(String.format("Revisions was updated for %d EmployeeScheduleItems by department=%s and scheduleType=%s.",
                            scheduleItems.size(), department, scheduleType));
                    LOG.info("Schedule repeat replication for this items.");
                    // A repeat pass is requested only when at least one item was bumped, so a type
                    // used by no items of that department replicates just once.
                    replicationContext.setRepeatReplication(true);
                }
            });
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull ScheduleType scheduleType, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Если в РМС-I записан тариф, то значит при импорте из РМС-I это почасовой тариф, иначе может быть фиксированным
            if (scheduleType.getTariff() != null) {
                scheduleType.setTariffType(ScheduleTariffType.PER_HOUR);
            }
            // Penalties are enabled for every imported type, even when no tariff is present and
            // the tariff type is left as received.
            scheduleType.setPenaltyEnabled(true);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

    private static boolean isSameDepartmentAndScheduleType(DepartmentEntity department,
                                            @NotNull ScheduleType scheduleType, EmployeeScheduleItem scheduleItem) {
        // Objects.equals lets a null department or id match only another null instead of throwing.
        return Objects.equals(scheduleItem.getDepartment(), department)
                && Objects.equals(scheduleItem.getScheduleType().getId(), scheduleType.getId());
    }
}
