/*
 * After a replication import finishes, recalculates payroll for the employee schedule items,
 * attendance entries and penalty overrides that the import saved or updated; deleted entities are
 * ignored. afterReplicationCompleted first reloads each affected entity from the entity manager
 * into collections. It then links penalty overrides to their schedule items, recalculates schedule
 * items, processes the remaining attendance entries, and finally recalculates the schedule items
 * reached only through an override. The order matters because each schedule item recalculation
 * returns the attendances it already paid, and those are dropped from the later attendance passes.
 * Any runtime exception or error is rethrown with details of the entity last being handled.
 */
package resto.replication.importer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.DataProcessorUtil;
import resto.utils.log4j.RestoLogger;

public class PayrollEntitiesProcessor implements ReplicationPostprocessor {

    private final static RestoLogger LOG = RestoLogger.getLogger();
    private final PayrollCalculation payrollCalculation;
    private final EntityManager em;

    protected PayrollEntitiesProcessor(EntityManager em, PayrollCalculation payrollCalculation) {
        this.em = em;
        this.payrollCalculation = payrollCalculation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterReplicationCompleted(@NotNull PreparedImportData importData,
            @NotNull ReplicationContext replicationContext) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Payroll recalculation on replication started");
        }
        // Updated before each step so the catch block can report which entity was being processed
        // when something failed. It stays null if the failure happens while entities are still
        // being collected.
        CachedEntity lastEntity = null;
        try {
            // Hash sets mean an entity reached twice is recalculated only once; this depends on
            // the entities' equals and hashCode.
            Collection<EmployeeScheduleItem> scheduleItems = new HashSet<EmployeeScheduleItem>();
            Collection<EmployeeAttendanceEntry> attendanceEntries = new HashSet<EmployeeAttendanceEntry>();
            Collection<EmployeeAttendanceEntry> undoAttendanceEntries = new HashSet<EmployeeAttendanceEntry>();
            Collection<CloseSessionEvent> closeSessionEvents = new HashSet<CloseSessionEvent>();
            // Keyed by schedule item id, so when several replicated overrides point at the same
            // schedule item, only the last one met in iteration order is kept.
            Map<Guid, PenaltyOverride> penaltyOverrideMap = new HashMap<Guid, PenaltyOverride>();

            for (Map.Entry<CachedEntity, EntityImportAction> entityAndAction : importData.getEntitiesActions()
                    .entrySet()) {
                // Only saved or updated entities take part; entities marked for deletion do not
                // trigger recalculation here.
                if (entityAndAction.getValue() != EntityImportAction.SAVE_OR_UPDATE) {
                    continue;
                }

                final CachedEntity entity = entityAndAction.getKey();
                if (entity instanceof EmployeeScheduleItem) {
                    // The instance held by the entity manager is collected in place of the
                    // replicated one, so the calculation works on the entity manager's copy.
                    collectFromEntityManager(EmployeeScheduleItem.class, scheduleItems, (EmployeeScheduleItem) entity);
                } else if (entity instanceof EmployeeAttendanceEntry) {
                    collectFromEntityManager(EmployeeAttendanceEntry.class, attendanceEntries,
                            (EmployeeAttendanceEntry) entity);
                } else if (entity instanceof PenaltyOverride) {
                    final PenaltyOverride penaltyOverride = em.get(PenaltyOverride.class, entity.getId());
                    if (penaltyOverride != null) {
                        penaltyOverrideMap.put(penaltyOverride.getScheduleItemId(), penaltyOverride);
                    } else {
                        LOG.error.format("Entity should participate in payroll recalculation, but was not found in " +
                                "entity manager [id = %s]", entity.getId());
                    }
                } else if (entity instanceof CloseSessionEvent) {
                    collectFromEntityManager(CloseSessionEvent.class, closeSessionEvents,
                            (CloseSessionEvent) entity);
                }
            }

            // Runs before the recalculation passes, so schedule items are linked to their
            // overrides first.
            for (PenaltyOverride penaltyOverride : penaltyOverrideMap.values()) {
                lastEntity = penaltyOverride;
                // Привязываем переопределение штрафа к соответствующей смене.
                final EmployeeScheduleItem scheduleItem = em.get(
                        EmployeeScheduleItem.class, penaltyOverride.getScheduleItemId());
                if (scheduleItem != null) {
                    lastEntity = scheduleItem;
                    scheduleItem.setPenaltyOverrideId(penaltyOverride.getId());
                    // A missing schedule item is skipped silently here; the override stays in the
                    // map, and the last loop logs it as an error.
                    scheduleItem.mergeSaveOrUpdate();
                }
            }

            for (EmployeeScheduleItem scheduleItem : scheduleItems) {
                lastEntity = scheduleItem;
                // Recalculates the schedule item using TerminalSessionImpl.getOpDate() and returns
                // the attendance entries that this recalculation paid.
                final Collection<EmployeeAttendanceEntry> paidAttendances =
                        payrollCalculation.processUpdatedScheduleItem(scheduleItem, TerminalSessionImpl.getOpDate(),
                                false);
                // Явки, уже учтённые при пересчёте смены, повторно не обрабатываем.
                attendanceEntries.removeAll(paidAttendances);
                undoAttendanceEntries.removeAll(paidAttendances);
                // An override whose schedule item is itself part of this import is covered by this
                // recalculation, so it is dropped from the final override pass. For example, if
                // item A and an override for A both arrive, A is recalculated once here rather
                // than twice.
                penaltyOverrideMap.remove(scheduleItem.getId());
            }
            for (EmployeeAttendanceEntry undoAttendanceEntry : undoAttendanceEntries) {
                lastEntity = undoAttendanceEntry;
                payrollCalculation.undoProcessAttendanceEntry(undoAttendanceEntry, TerminalSessionImpl.getOpDate(),
                        false);
            }
            // Only attendance entries not paid by a schedule item recalculation remain. For
            // example, of entries X and Y, if recalculating a schedule item returned X, only Y is
            // processed here.
            for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
                lastEntity = attendanceEntry;
                payrollCalculation.processNewAttendanceEntry(attendanceEntry);
            }
            // Remaining overrides belong to schedule items that were not recalculated above, so
            // each item is reloaded and recalculated here.
            for (PenaltyOverride penaltyOverride : penaltyOverrideMap.values()) {
                lastEntity = penaltyOverride;
                final Guid scheduleItemId = penaltyOverride.getScheduleItemId();
                final EmployeeScheduleItem scheduleItem = em.get(EmployeeScheduleItem.class, scheduleItemId);
                lastEntity = scheduleItem;
                if (scheduleItem != null) {
                    payrollCalculation.processUpdatedScheduleItem(scheduleItem, TerminalSessionImpl.getOpDate(),
                            false);
                } else {
                    LOG.error.format(
                            "Auto penalty settings were changed for schedule item [%s], but the item was not found on server",
                            scheduleItemId);
                }
            }
        } catch (RuntimeException | Error e) {
            // The same exception is rethrown after DataProcessorUtil.addSuppressedDetails records
            // the last entity, this processor and the method name on it.
            DataProcessorUtil.addSuppressedDetails(e, lastEntity, this, "afterReplicationCompleted");
            throw e;
        }
    }

    /**
     * Looks up the entity by id under the given class and adds the entity manager's instance. An
     * id that is not found is logged as an error and skipped, so one missing entity does not stop
     * the other recalculations.
     */
    private <T extends CachedEntity> void collectFromEntityManager(Class<T> entityClass, Collection<T> entities,
            T entity) {
        final T savedEntity = em.get(entityClass, entity.getId());
        if (savedEntity != null) {
            entities.add(savedEntity);
        } else {
            LOG.error.format(
                    "Entity should participate in payroll recalculation, but was not found in entity manager [id = %s]",
                    entity.getId());
        }
    }

}
