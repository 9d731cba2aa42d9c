/*
 * Describes when replication starts: after a session closes, periodically from a start time at a
 * fixed interval, or at listed times of day, plus a spread interval and a chain flag. Fields are
 * final, though the time list handed out by its getter can still be edited. The two calc methods
 * turn the settings into concrete moments, shifted by a phase offset taken from optional
 * department-specific config. The two comparison methods check whether just the periodic part or
 * just the daily part differs.
 */
package resto.replication;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class ReplicationSchedule {

    /**
     * Not used by equals, hashCode or toString, so two schedules differing only here compare
     * equal.
     */
    private final boolean scheduledByChain;

    /** Автозапуск после закрытия сессии */
    private final boolean runWhenSessionClosed;

    /**
     * Запуск с нужной периодичностью (например, каждые 5 минут). <br>
     * Задаётся через параметры {@link #runPeriodStart} и {@link #runPeriodInterval}.
     */
    private final boolean runPeriodically;

    @Nullable
    private final LocalTime runPeriodStart;

    @Nullable
    private final LocalTime runPeriodInterval;

    /**
     * Запуск в заданные моменты времени из {@link #runAtSpecifiedTimeList}.
     */
    private final boolean runAtSpecifiedTime;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<LocalTime> runAtSpecifiedTimeList;

    /**
     * Интервал разброса времени запуска.
     */
    @Nullable
    private final LocalTime spreadInterval;

    /**
     * Defaults to running after session close, with every other mode off and an empty time list.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected ReplicationSchedule() {
        runAtSpecifiedTimeList = new ArrayList<>();
        this.scheduledByChain = false;
        this.runWhenSessionClosed = true;
        this.runPeriodically = false;
        this.runPeriodStart = null;
        this.runPeriodInterval = null;
        this.runAtSpecifiedTime = false;
        this.spreadInterval = null;
    }

    public ReplicationSchedule(
        boolean scheduledByChain,
        boolean runWhenSessionClosed,
        boolean runPeriodically,
        @Nullable LocalTime runPeriodStart,
        @Nullable LocalTime runPeriodInterval,
        boolean runAtSpecifiedTime,
        @Nullable List<LocalTime> runAtSpecifiedTimeList,
        @Nullable LocalTime spreadInterval
    ) {
        // The list is a fresh copy owned by this object; a null argument gives an empty list, and
        // later changes to the caller's list do not reach this schedule.
        this.runAtSpecifiedTimeList = new ArrayList<>();
        this.scheduledByChain = scheduledByChain;
        this.runWhenSessionClosed = runWhenSessionClosed;
        this.runPeriodically = runPeriodically;
        this.runPeriodStart = runPeriodStart;
        this.runPeriodInterval = runPeriodInterval;
        this.runAtSpecifiedTime = runAtSpecifiedTime;
        if (runAtSpecifiedTimeList != null)
            this.runAtSpecifiedTimeList.addAll(runAtSpecifiedTimeList);
        this.spreadInterval = spreadInterval;
    }

    /**
     * Возвращает первый момент не раньше {@code now}, получаемый из {@link #runPeriodStart} на сегодня
     * (со сдвигом фазы) прибавлением {@link #runPeriodInterval}.
     * <p>
     * Возвращает {@code now + #runPeriodInterval}, если {@code #runPeriodStart == null}
     *
     * @param now Текущий момент
     */
    @org.jetbrains.annotations.NotNull
    public LocalDateTime calcPeriodStartLocalDateTime(@org.jetbrains.annotations.NotNull final LocalDateTime now, long intervalNanos, @Nullable ReplicationConfigDepartmentSpecific configDepartmentSpecific) {
        LocalDateTime result;

        // A periodic schedule without an interval cannot produce a moment, so the call throws
        // instead of returning now.
        if (getRunPeriodInterval() == null) {
            throw RestoException.format("runPeriodInterval is not set for periodic schedule: %s", this);
        }

        if (getRunPeriodStart() == null) {
            // Without a start time the next run is simply one interval from now; interval 00:05
            // and now 10:10 give 10:15. No phase shift is applied on this path.
            result = now.plusNanos(getRunPeriodInterval().toNanoOfDay());
        } else {
            long phaseSifterPeriodNanos = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(configDepartmentSpecific);
            // The start is anchored to the system clock's date rather than now's date. For
            // example, start 09:00, interval 00:30 and now 10:10 step 09:00, 09:30, 10:00, 10:30,
            // so the result is 10:30. A zero interval combined with a start before now throws.
            LocalDateTime awaitedStart = LocalDate.now().atTime(getRunPeriodStart()).plusNanos(phaseSifterPeriodNanos);
            // A zero interval would never advance the loop below, so it is rejected when the start
            // is before now; with a start at or after now, that start is returned.
            if (getRunPeriodInterval().toNanoOfDay() == 0 && awaitedStart.isBefore(now)) {
                throw RestoException.format("runPeriodInterval is zero for periodic schedule: %s", this);
            }
            // If awaitedStart is not before now, the loop does not run and the start itself is
            // returned, even hours ahead: start 23:00 and now 10:00 give 23:00.
            for (result = awaitedStart; result.isBefore(now) ; result = result.plusNanos(getRunPeriodInterval().toNanoOfDay())) {
                // сдвигаем старт на интервал, пока он раньше now
            }
        }

        return result;
    }

    /**
     * Находит последний момент запуска по {@link #runAtSpecifiedTimeList} (за сегодня и вчера, со сдвигом фазы),
     * не позже {@code before}; {@code null}, если такого нет.
     */
    @Nullable
    public LocalDateTime calcLastSpecifiedStartTime(@org.jetbrains.annotations.NotNull LocalDateTime before, @Nullable ReplicationConfigDepartmentSpecific configDepartmentSpecific) {
        long phaseSifterPeriodNanos = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(configDepartmentSpecific);

        // Each listed time is tried for today and for yesterday, relative to before's date, so a
        // run from the previous evening is still found after midnight.
        final LocalDate today = before.toLocalDate();
        final LocalDate yesterday = today.minusDays(1);
        final NavigableSet<LocalDateTime> candidates = Sets.newTreeSet();
        for (final LocalTime localTime : getRunAtSpecifiedTimeList()) {
            candidates.add(today.atTime(localTime).plusNanos(phaseSifterPeriodNanos));
            candidates.add(yesterday.atTime(localTime).plusNanos(phaseSifterPeriodNanos));
        }
        // floor picks the latest candidate not after before: times 08:00 and 20:00 with before at
        // 07:00 give yesterday 20:00, and an empty list gives null.
        return candidates.floor(before);
    }

    /**
     * Проверяет, совпадают ли параметры периодического запуска.
     */
    public boolean isPeriodicScheduleEqual(ReplicationSchedule that) {
        // The spread interval counts toward both partial comparisons, so changing it makes both
        // report a difference.
        return runPeriodically == that.runPeriodically &&
            Objects.equals(runPeriodStart, that.runPeriodStart) &&
            Objects.equals(runPeriodInterval, that.runPeriodInterval) &&
            Objects.equals(spreadInterval, that.spreadInterval);
    }

    /**
     * Проверяет, совпадают ли параметры запуска в заданные моменты времени.
     */
    public boolean isDailyScheduleEqual(ReplicationSchedule that) {
        // List equality depends on order: 08:00, 20:00 and 20:00, 08:00 are not equal.
        return runAtSpecifiedTime == that.runAtSpecifiedTime &&
            Objects.equals(runAtSpecifiedTimeList, that.runAtSpecifiedTimeList) &&
            Objects.equals(spreadInterval, that.spreadInterval);
    }

    public boolean isScheduledByChain() {
        return scheduledByChain;
    }

    public boolean isRunWhenSessionClosed() {
        return runWhenSessionClosed;
    }

    public boolean isRunPeriodically() {
        return runPeriodically;
    }

    @Nullable
    public LocalTime getRunPeriodStart() {
        return runPeriodStart;
    }

    @Nullable
    public LocalTime getRunPeriodInterval() {
        return runPeriodInterval;
    }

    public boolean isRunAtSpecifiedTime() {
        return runAtSpecifiedTime;
    }

    @org.jetbrains.annotations.NotNull
    public List<LocalTime> getRunAtSpecifiedTimeList() {
        // Returns the internal list itself, not a copy, so edits through it change this schedule
        // and its hash code.
        return runAtSpecifiedTimeList;
    }

    @Nullable
    public LocalTime getSpreadInterval() {
        return spreadInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact class, so an instance of a subclass never equals a plain
        // ReplicationSchedule.
        if (o == null || getClass() != o.getClass())
            return false;
        ReplicationSchedule that = (ReplicationSchedule) o;
        return runWhenSessionClosed == that.runWhenSessionClosed &&
            runPeriodically == that.runPeriodically &&
            Objects.equals(runPeriodStart, that.runPeriodStart) &&
            Objects.equals(runPeriodInterval, that.runPeriodInterval) &&
            runAtSpecifiedTime == that.runAtSpecifiedTime &&
            Objects.equals(runAtSpecifiedTimeList, that.runAtSpecifiedTimeList) &&
            Objects.equals(spreadInterval, that.spreadInterval);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal schedules have equal hashes.
        return Objects.hash(
            runWhenSessionClosed,
            runPeriodically,
            runPeriodStart,
            runPeriodInterval,
            runAtSpecifiedTime,
            runAtSpecifiedTimeList,
            spreadInterval
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("runWhenSessionClosed", runWhenSessionClosed)
            .add("runPeriodically", runPeriodically)
            .add("runPeriodStart", runPeriodStart)
            .add("runPeriodInterval", runPeriodInterval)
            .add("runAtSpecifiedTime", runAtSpecifiedTime)
            .add("runAtSpecifiedTimeList", runAtSpecifiedTimeList)
            .add("spreadInterval", spreadInterval)
            .toString();
    }
}
