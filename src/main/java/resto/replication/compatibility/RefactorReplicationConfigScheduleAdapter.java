/*
 * Converts ReplicationConfig XML between two layouts. The older one has a plain slaveDepartmentIds
 * list and a schedule with runWhenODClosed, a replicationInterval in milliseconds and a
 * startUpTimeList of dates. The newer one has departmentSpecific entries carrying departmentId and
 * phaseShift, runWhenSessionClosed, runPeriodStart and runPeriodInterval as time-of-day text, and
 * runAtSpecifiedTimeList as times. Downgrading has to flatten the periodic schedule and the phase
 * shift into explicit times before the steps that delete the fields those values come from.
 */
package resto.replication.compatibility;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.constants.DateTimeServerConstants;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class RefactorReplicationConfigScheduleAdapter implements ModelChangeAdapter
{
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final Set<String> CLASSES = Collections.singleton("ReplicationConfig");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue replicationConfig) {
        // A missing or null departmentSpecific marks the department list as still in the old
        // layout.
        XMLValue departmentsNewProperty = replicationConfig.tryGetProperty("departmentSpecific");
        boolean changed = false;
        if (departmentsNewProperty == null || departmentsNewProperty.isNull()) {
            upgradeSlaveDepartmentIdsToDepartmentSpecific(replicationConfig);
            changed = true;
        }
        // The schedule fields are rewritten whenever a schedule is present, so change is reported
        // even when those fields were already in the new layout.
        XMLValue replicationSchedule = replicationConfig.tryGetProperty("replicationSchedule");
        if (replicationSchedule != null && !replicationSchedule.isNull()) {
            upgradeReplicationScheduleFields(replicationSchedule);
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue replicationConfig) {
        XMLValue replicationSchedule = replicationConfig.tryGetProperty("replicationSchedule");
        if (replicationSchedule == null || replicationSchedule.isNull()) {
            downgradeDepartmentSpecificToSlaveDepartmentIds(replicationConfig);
        } else {
            // Must run first: it reads departmentSpecific and runPeriodStart/runPeriodInterval,
            // which the two following calls delete, and it folds their meaning into
            // runAtSpecifiedTimeList, which survives the downgrade.
            convertPeriodStartAndPhaseShiftToSpecifiedTimes(replicationConfig);
            downgradeDepartmentSpecificToSlaveDepartmentIds(replicationConfig);
            downgradeReplicationScheduleFields(replicationSchedule);
        }
        return true;
    }

    private void convertPeriodStartAndPhaseShiftToSpecifiedTimes(@NotNull XMLValue replicationConfig) {
        XMLValue departmentSpecific = replicationConfig.tryGetProperty("departmentSpecific");
        XMLValue replicationSchedule = replicationConfig.getProperty("replicationSchedule");

        XMLValue runPeriodically = replicationSchedule.getProperty("runPeriodically");
        XMLValue runPeriodStart = replicationSchedule.tryGetProperty("runPeriodStart");
        XMLValue runPeriodInterval = replicationSchedule.tryGetProperty("runPeriodInterval");

        XMLValue runAtSpecifiedTime = replicationSchedule.getProperty("runAtSpecifiedTime");
        XMLValue runAtSpecifiedTimeList = replicationSchedule.getProperty("runAtSpecifiedTimeList");

        // Times are held as nanoseconds of the day in a sorted set, so duplicates collapse and the
        // output comes out in time order.
        SortedSet<Long> oldTimeList = runAtSpecifiedTimeList.getCollectionValue().stream()
            .map(oldTime -> LocalTime.parse(oldTime.getText()).toNanoOfDay())
            .collect(Collectors.toCollection(TreeSet::new));

        SortedSet<Long> newTimeList;

        // Periodic runs are replaced by explicit times only when both start and interval are
        // present; otherwise the existing specified times are kept unchanged.
        if (runPeriodically.getBooleanValue()
            && runPeriodStart != null && !runPeriodStart.isNull()
            && runPeriodInterval != null && !runPeriodInterval.isNull()
        ) {
            runPeriodically.setBooleanValue(false);
            newTimeList = new TreeSet<>();
            long runPeriodStartNanos = LocalTime.parse(runPeriodStart.getText()).toNanoOfDay();
            long runPeriodIntervalNanos = LocalTime.parse(runPeriodInterval.getText()).toNanoOfDay();
            // The guard also keeps a zero interval from looping forever. Example: start 10:00,
            // interval 04:00. Stepping back gives 10:00, 06:00, 02:00 (the next step, -02:00,
            // stops). Stepping forward gives 10:00, 14:00, 18:00, 22:00 (26:00 stops). The set
            // keeps six times from 02:00 to 22:00.
            if (runPeriodIntervalNanos >= DateUtils.NANOS_PER_MINUTE) {
                for (long t = runPeriodStartNanos; t >= 0; t -= runPeriodIntervalNanos) {
                    newTimeList.add(t);
                }
                for (long t = runPeriodStartNanos; t < DateUtils.NANOS_PER_DAY; t += runPeriodIntervalNanos) {
                    newTimeList.add(t);
                }
            } else {
                LOG.debug.format("Ignoring too small runPeriodInterval (less than a minute): '%s' (%d ms)",
                    runPeriodInterval.getText(), runPeriodIntervalNanos / DateUtils.NANOS_PER_MILLI);
            }

            // Old specified times are merged in only if that mode was already on. Otherwise they
            // are dropped and the mode is switched on to carry the generated times.
            if (runAtSpecifiedTime.getBooleanValue()) {
                newTimeList.addAll(oldTimeList);
            } else {
                runAtSpecifiedTime.setBooleanValue(true);
            }
        } else {
            newTimeList = oldTimeList;
        }

        int phaseShiftMinutes = getPhaseShiftMinutes(departmentSpecific);
        // The shift wraps around midnight, for example 22:00 shifted by 180 minutes becomes 01:00.
        // Collecting into a new set sorts the times again.
        if (phaseShiftMinutes > 0) {
            newTimeList = newTimeList.stream()
                .map(t -> (t + phaseShiftMinutes * DateUtils.NANOS_PER_MINUTE) % DateUtils.NANOS_PER_DAY)
                .collect(Collectors.toCollection(TreeSet::new));
        }

        // LocalTime.toString leaves out zero seconds, so whole-minute times are written as text
        // like 02:00.
        List<XMLValue> newTimeValues = newTimeList.stream()
            .map(t -> XMLValue.newStringValue("i", LocalTime.ofNanoOfDay(t).toString()))
            .collect(Collectors.toList());
        runAtSpecifiedTimeList.setCollectionValue(newTimeValues);
    }

    /**
     * Gives the phase shift in whole minutes, truncated. For example, a phaseShift of 01:30 gives
     * 90. The result is 0 when departmentSpecific is missing, null or empty, when the single entry
     * has no phaseShift, and when there is more than one entry.
     */
    private int getPhaseShiftMinutes(@Nullable XMLValue departmentSpecificProperty) {
        int phaseShiftMinutes;
        if (departmentSpecificProperty != null && !departmentSpecificProperty.isNull()) {
            List<XMLValue> departmentSpecificValue = departmentSpecificProperty.getCollectionValue();
            if (departmentSpecificValue.isEmpty()) {
                phaseShiftMinutes = 0;
            } else if (departmentSpecificValue.size() > 1) {
                LOG.debug.format("Ignoring phaseShift for node with disabled departments clipping (probably CallCenter)");
                phaseShiftMinutes = 0;
            } else {
                XMLValue phaseShiftProperty = departmentSpecificValue.get(0).tryGetProperty("phaseShift");
                if (phaseShiftProperty != null && !phaseShiftProperty.isNull()) {
                    long phaseShiftNanos = LocalTime.parse(phaseShiftProperty.getText()).toNanoOfDay();
                    phaseShiftMinutes = Math.toIntExact(phaseShiftNanos / DateUtils.NANOS_PER_MINUTE);
                } else {
                    phaseShiftMinutes = 0;
                }
            }
        } else {
            phaseShiftMinutes = 0;
        }
        return phaseShiftMinutes;
    }

    /**
     * Each old department id becomes an item holding that id and a null phaseShift. A missing or
     * null old list is logged and gives an empty departmentSpecific. The old property is then
     * removed.
     */
    private void upgradeSlaveDepartmentIdsToDepartmentSpecific(@NotNull XMLValue replicationConfig) {
        XMLValue departmentsOldProperty = replicationConfig.tryGetProperty("slaveDepartmentIds");
        List<XMLValue> departmentIds;
        if (departmentsOldProperty != null && !departmentsOldProperty.isNull()) {
            departmentIds = departmentsOldProperty.getCollectionValue();
        } else {
            LOG.warn.format("ReplicationConfig.slaveDepartmentIds is missing: %s", replicationConfig);
            departmentIds = new ArrayList<>();
        }

        List<XMLValue> departmentSpecifics = new ArrayList<>();
        for (XMLValue id : departmentIds) {
            XMLValue departmentSpecific = XMLValue.newEmptyValue("i");
            departmentSpecific.createProperty("departmentId").setGuidValue(id.getGuidValue());
            departmentSpecific.createProperty("phaseShift").makeNull();
            departmentSpecifics.add(departmentSpecific);
        }

        replicationConfig.getOrCreateProperty("departmentSpecific").setCollectionValue(departmentSpecifics);
        replicationConfig.tryDeleteProperty("slaveDepartmentIds");
    }

    /**
     * Keeps only each entry's departmentId; phaseShift values are not carried over, so any shift
     * survives only through times already converted by
     * convertPeriodStartAndPhaseShiftToSpecifiedTimes.
     */
    private void downgradeDepartmentSpecificToSlaveDepartmentIds(@NotNull XMLValue replicationConfig) {
        XMLValue departmentsNewProperty = replicationConfig.tryGetProperty("departmentSpecific");
        List<XMLValue> departmentSpecifics;
        if (departmentsNewProperty != null && !departmentsNewProperty.isNull()) {
            departmentSpecifics = departmentsNewProperty.getCollectionValue();
        } else {
            LOG.warn.format("ReplicationConfig.departmentSpecific is missing: %s", replicationConfig);
            departmentSpecifics = new ArrayList<>();
        }

        List<XMLValue> departmentIds = new ArrayList<>();
        for (XMLValue departmentSpecific : departmentSpecifics) {
            XMLValue id = XMLValue.newEmptyValue("i");
            id.setGuidValue(departmentSpecific.getProperty("departmentId").getGuidValue());
            departmentIds.add(id);
        }

        replicationConfig.getOrCreateProperty("slaveDepartmentIds").setCollectionValue(departmentIds);
        replicationConfig.tryDeleteProperty("departmentSpecific");
    }

    private void upgradeReplicationScheduleFields(@NotNull XMLValue replicationSchedule) {
        // The rename happens only when the new name is absent, so running this again does not fail
        // on a missing runWhenODClosed.
        if (replicationSchedule.tryGetProperty("runWhenSessionClosed") == null) {
            replicationSchedule.getProperty("runWhenODClosed").rename("runWhenSessionClosed");
        }
        replicationSchedule.getOrCreateProperty("runPeriodStart", XMLValue::makeNull);
        // An interval in milliseconds becomes time-of-day text, for example 900000 ms becomes
        // 00:15; a missing or null interval gives a null runPeriodInterval.
        if (replicationSchedule.isPropertyNull("runPeriodInterval")) {
            XMLValue replicationInterval = replicationSchedule.tryGetProperty("replicationInterval");
            XMLValue runPeriodInterval = replicationSchedule.getOrCreateProperty("runPeriodInterval");
            if (replicationInterval != null && !replicationInterval.isNull()) {
                int millis = replicationInterval.getIntValue();
                runPeriodInterval.setText(LocalTime.ofNanoOfDay(millis * DateUtils.NANOS_PER_MILLI).toString());
            } else {
                runPeriodInterval.makeNull();
            }
        }
        replicationSchedule.tryDeleteProperty("replicationInterval");
        // Each start-up date is reduced to its local time of day, and the list is then renamed so
        // the items keep their place under the new name.
        if (replicationSchedule.isPropertyNull("runAtSpecifiedTimeList")) {
            XMLValue property = replicationSchedule.getOrCreateProperty("startUpTimeList");
            for (XMLValue item : property.getCollectionValue()) {
                item.setText(DateUtils.toLocalDateTime(item.getDateValue()).toLocalTime().toString());
            }
            property.rename("runAtSpecifiedTimeList");
        }
    }

    private void downgradeReplicationScheduleFields(@NotNull XMLValue replicationSchedule) {
        // Mirror of the upgrade. Time-of-day text becomes milliseconds, for example 00:15 becomes
        // 900000, and a missing interval becomes 0. Times become dates on EXAMPLE_DATE.
        if (replicationSchedule.tryGetProperty("runWhenODClosed") == null) {
            replicationSchedule.getProperty("runWhenSessionClosed").rename("runWhenODClosed");
        }
        replicationSchedule.deleteProperty("runPeriodStart");
        if (replicationSchedule.isPropertyNull("replicationInterval")) {
            XMLValue runPeriodInterval = replicationSchedule.tryGetProperty("runPeriodInterval");
            XMLValue replicationInterval = replicationSchedule.getOrCreateProperty("replicationInterval");
            if (runPeriodInterval != null && !runPeriodInterval.isNull()) {
                LocalTime interval = LocalTime.parse(runPeriodInterval.getText());
                int millis = Math.toIntExact(interval.toNanoOfDay() / DateUtils.NANOS_PER_MILLI);
                replicationInterval.setIntValue(millis);
            } else {
                replicationInterval.setIntValue(0);
            }
        }
        replicationSchedule.tryDeleteProperty("runPeriodInterval");
        if (replicationSchedule.isPropertyNull("startUpTimeList")) {
            XMLValue property = replicationSchedule.getOrCreateProperty("runAtSpecifiedTimeList");
            for (XMLValue item : property.getCollectionValue()) {
                LocalTime time = LocalTime.parse(item.getText());
                item.setDateValue(DateUtils.toDate(DateTimeServerConstants.EXAMPLE_DATE.getLocalDate().atTime(time)));
            }
            property.rename("startUpTimeList");
        }
        // spreadInterval is removed on every downgrade regardless of the other fields.
        replicationSchedule.deleteProperty("spreadInterval");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "RefactorReplicationConfigScheduleAdapter";
    }
}
