/*
 * On a started chain server, recomputes the replication health status of every department's
 * SynchroEntity inside one transaction. check first walks the department-specific entries of each
 * non-deleted replication config. There it records DISCONNECTED for unregistered departments,
 * SCHEDULE_MISSED when the config has no schedule, and MISSED when isInSchedule finds an expected
 * run later than the last sync. Departments covered by no config also get SCHEDULE_MISSED.
 * Finally, each SynchroEntity of a live department receives its recorded status, or SUCCESS if
 * none was recorded, and entities of deleted departments are marked deleted.
 */
package resto.replication;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.chain.monitoring.dao.SyncroEntityDao;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.EntityManager;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class ChainScheduledReplicationsChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Grace period in minutes, subtracted from the current time before expected run times are
     * derived. A larger value tolerates later replications before MISSED is reported.
     */
    private int allowedDelayMinutes;

    public ChainScheduledReplicationsChecker(int allowedDelayMinutes) {
        this.allowedDelayMinutes = allowedDelayMinutes;
    }

    public ChainScheduledReplicationsChecker(RestoProperties restoProperties) {
        this(restoProperties.getReplicationAllowedDelayMinutes());
    }

    public void check() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        SyncroEntityDao dao = RestoServiceLocator.get(SyncroEntityDao.class);
        // Returns silently unless the runtime has started and this server is a chain.
        if (!runtimeManager.isStarted() || !ServerInstance.isChain()) {
            return;
        }
        em.runTransacted(() -> {
            Map<SynchroEntity, SynchroEntityStatus> newStatuses = Maps.newHashMap();
            Set<DepartmentEntity> departmentsWithConfigs = Sets.newHashSet();
            for (ReplicationConfig replicationConfig : em.getAllNotDeletedCopy(ReplicationConfig.class)) {
                for (ReplicationConfigDepartmentSpecific specific : replicationConfig.getDepartmentSpecific()) {
                    DepartmentEntity department = em.getStrict(DepartmentEntity.class,
                            specific.getDepartmentId());
                    if (department.isDeleted()) {
                        continue;
                    }
                    departmentsWithConfigs.add(department);

                    SynchroEntity synchroEntity = dao.getOrCreateFor(department);
                    if (department.isRegistered()) {
                        // Departments already in a priority status skip schedule evaluation here.
                        // If no other config records a status for them, the final loop passes
                        // SUCCESS to tryReplaceStatus.
                        if (synchroEntity.getStatus().isPriorityStatus()) {
                            continue;
                        }

                        ReplicationSchedule replicationSchedule = replicationConfig
                                .getReplicationSchedule();
                        if (replicationSchedule != null) {
                            Date lastSyncDate = replicationConfig.getLastSyncDateOf(synchroEntity);
                            if (!isInSchedule(replicationSchedule, specific, lastSyncDate)) {
                                newStatuses.put(synchroEntity, SynchroEntityStatus.MISSED);
                            }
                        } else { //если в конфигурации репликации нет расписания
                            // A department can be listed under several configs. SCHEDULE_MISSED
                            // only fills a gap and never overwrites a MISSED or DISCONNECTED
                            // recorded from another config, whereas those two overwrite whatever
                            // was recorded before.
                            if (!newStatuses.containsKey(synchroEntity)) {
                                newStatuses.put(synchroEntity, SynchroEntityStatus.SCHEDULE_MISSED);
                            }
                        }
                    } else {
                        newStatuses.put(synchroEntity, SynchroEntityStatus.DISCONNECTED);
                    }
                }
            }
            for (DepartmentEntity department : em.getAll(DepartmentEntity.class)) {
                if (department.isDeleted()) {
                    continue;
                }
                // Catches live departments that appear in no config's department-specific list.
                if (!departmentsWithConfigs.contains(department)) {
                    SynchroEntity synchroEntity = dao.getOrCreateFor(department);
                    newStatuses.put(synchroEntity, SynchroEntityStatus.SCHEDULE_MISSED);
                }
            }

            // Iterates over a copy of the entity list while entities are modified inside the loop.
            for (SynchroEntity synchroEntity : Lists.newArrayList(em.getAll(SynchroEntity.class))) {
                if (!synchroEntity.getDepartment().isDeleted()) {
                    SynchroEntityStatus status = newStatuses.get(synchroEntity);
                    synchroEntity.tryReplaceStatus(status == null
                            ? SynchroEntityStatus.SUCCESS
                            : status);
                    // Clears any earlier deletion mark, so a SynchroEntity is revived when its
                    // department is live again.
                    synchroEntity.setDeleted(false);
                } else {
                    synchroEntity.markDeleted();
                }
            }
        });
    }

    /**
     * Returns true when there is no last sync date. Otherwise it collects the latest time a run
     * was due for each enabled mode and returns false if any of them is after the last sync. For
     * example, with a delay of 15 and the time now 12:00, nowDelayed is 11:45. A periodic interval
     * of 01:00 then expects a run by 10:45, so a last sync at 10:30 returns false, while one at
     * 11:00 returns true.
     */
    private boolean isInSchedule(@NotNull ReplicationSchedule replicationSchedule,
                                 @Nullable ReplicationConfigDepartmentSpecific departmentSpecific, @Nullable Date lastReplicationDate) {
        if (lastReplicationDate != null) {
            List<LocalDateTime> estimatedReplicationDates = Lists.newArrayList();
            LocalDateTime nowDelayed = LocalDateTime.now().minusMinutes(allowedDelayMinutes);
            if (replicationSchedule.isRunWhenSessionClosed()) {
                estimatedReplicationDates.add(nowDelayed.minusDays(1)); // expect at least one replication within the last day
            }
            LocalTime periodInterval = replicationSchedule.getRunPeriodInterval();
            if (replicationSchedule.isRunPeriodically() && periodInterval != null) {
                // The interval is stored as a LocalTime and treated as a duration from midnight
                // via toNanoOfDay, so 01:30 means ninety minutes.
                estimatedReplicationDates.add(nowDelayed.minusNanos(periodInterval.toNanoOfDay()));
            }
            if (replicationSchedule.isRunAtSpecifiedTime()) {
                // The specified-time mode adds a candidate only when this calculation yields a
                // time for the given department.
                LocalDateTime lastSpecifiedStartTime = replicationSchedule.calcLastSpecifiedStartTime(nowDelayed,
                        departmentSpecific);
                if (lastSpecifiedStartTime != null) {
                    estimatedReplicationDates.add(lastSpecifiedStartTime);
                }
            }

            LocalDateTime lastReplicationDateTime = DateUtils.toLocalDateTime(lastReplicationDate);
            for (LocalDateTime estimatedReplicationDate : estimatedReplicationDates) {
                if (estimatedReplicationDate.compareTo(lastReplicationDateTime) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getAllowedDelayMinutes() {
        return allowedDelayMinutes;
    }

    public void setAllowedDelayMinutes(int allowedDelayMinutes) {
        this.allowedDelayMinutes = allowedDelayMinutes;
    }
}
