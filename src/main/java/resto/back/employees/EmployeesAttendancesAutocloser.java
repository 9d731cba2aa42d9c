/*
 * Runs a one-shot daily task on a daemon Timer that auto-closes employee attendance sessions left
 * open for the configured number of days or more, and refuses to schedule on a chain server
 * instance. start() schedules the first run at once, and every run reschedules itself in a finally
 * block for the next operational day close time, so one failed run does not end the chain. The
 * static currentTimer and currentScheduledTask hold the single active schedule, and scheduleTask()
 * stops any earlier pair before it creates a new one. processAutoCloseAttendances() skips entries
 * that are already closed or whose start lies outside the available periods, and counts the
 * skipped open ones. For each personal-session entry open long enough, it picks a close date,
 * fires an event, appends a localized comment and marks the entry auto-closed.
 */
package resto.back.employees;

import java.util.Collection;
import java.util.Date;
import java.util.Timer;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.TrackedTimerTask;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateUtil;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Ежедневный таймер для автоматического закрытия сеансов,
 * открытых длительное время.
 * Обработка происходит только на RMS сервере.
 */
public class EmployeesAttendancesAutocloser {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Timer that owns the task now scheduled; it is null whenever nothing is scheduled, and it is
     * set and cleared together with currentScheduledTask.
     */
    @Nullable
    private static Timer currentTimer = null;
    @Nullable
    private static EmployeesAttendancesAutocloseTask currentScheduledTask = null;

    /**
     * Schedules timer for the first time (immediately)
     */
    public static boolean start() {
        // Passing the current moment makes the Timer run the task almost at once; later runs come
        // from scheduleNextStart().
        return scheduleTask(DateTime.now());
    }

    public static void stop() {
        // Cancels the task first and then the timer, and nulls both, so calling this with nothing
        // scheduled only writes the log line.
        LOG.info.format("Unscheduling task %s", currentScheduledTask);
        if (currentScheduledTask != null) {
            currentScheduledTask.cancel();
            currentScheduledTask = null;
        }
        if (currentTimer != null) {
            currentTimer.cancel();
            currentTimer = null;
        }
    }

    /**
     * Schedules timer for next date
     *
     * @return true if the task was scheduled
     */
    public static boolean scheduleNextStart() {
        // Targets today's day close time, or the same time tomorrow if it has passed; for example,
        // with a close time of 05:00 and the current time 10:00, the next run is tomorrow at
        // 05:00.
        final LocalTime dayCloseTime = CafeSetup.getCafe().getOperationalDaySettings().getDayCloseTime();
        DateTime nextTime = dayCloseTime.toDateTimeToday();
        if (nextTime.isBeforeNow()) {
            nextTime = nextTime.plusDays(1);
        }
        return scheduleTask(nextTime);
    }

    public static boolean scheduleTask(DateTime date) {
        if (ServerInstance.isChain()) { //только для рмс
            LOG.info("Will not schedule: only for RMS.");
            return false;
        }

        // Cancelling the old pair keeps at most one pending run, because every call below creates
        // a new Timer thread.
        if (currentTimer != null || currentScheduledTask != null) {
            stop();
        }

        // This check also ends the self-rescheduling chain during shutdown, because the task's
        // finally block comes back here.
        if (!RestoServiceLocator.get(RuntimeManager.class).isWorking()) {
            LOG.debug("Will not schedule: system is shutting down");
            // Не планируем, если система останавливается.
            return false;
        }
        // Теперь запускаем.
        currentTimer = new Timer("EmployeesAttendancesAutocloseTimer", true);
        // A new task object is needed on every call, because java.util.TimerTask can be scheduled
        // only once; the Timer created above is a daemon, so it does not keep the JVM alive.
        currentScheduledTask = new EmployeesAttendancesAutocloseTask();
        currentTimer.schedule(currentScheduledTask, date.toDate());
        LOG.info.format("Scheduled %s at %s", currentScheduledTask, date);
        return true;
    }

    private static class EmployeesAttendancesAutocloseTask extends TrackedTimerTask {
        @Override
        public void execute() {
            try {
                // The early return still passes through the finally block, so the task is retried
                // at the next close time instead of being lost.
                if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
                    RestoException re = RestoException.format("Task will not run: system not started yet");
                    LOG.error.stacktrace(re);
                    return;
                }
                LOG.info(String.format("Run task %s", this));
                // Запускаем транзакцию.
                RestoServiceLocator.get(EntityManager.class).runTransacted(
                        () -> {
                            // Errors from processing are logged inside the lambda, so they never
                            // propagate out to runTransacted.
                            try {
                                processAutoCloseAttendances();
                            } catch (Throwable t) {
                                LOG.error.format(t, "Unhandled exception occurred during attendances autoclosing task");
                            }
                        }
                );
            } catch (RuntimeException e) {
                LOG.error.format(e, "Failed to execute %s", this);
            } finally {
                // Rescheduling sits in finally so that success, an early return and a
                // RuntimeException all lead to the next daily run.
                scheduleNextStart();
            }
        }
    }

    public static void processAutoCloseAttendances() {
        Date now = EmployeeAttendanceEntry.roundDate(new Date());
        EmployeeAttendanceEntriesDao attendancesDao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        SalarySettingsDao salarySettingsDao = RestoServiceLocator.get(SalarySettingsDao.class);
        SalarySettings settings = salarySettingsDao.getOrCreateSingleton();
        int maximumDays = settings.getDaysAutomaticCloseAttendance();

        // The query passes an interval whose lower bound is three days after now and whose upper
        // bound is null; the loop still checks isClosed() on each result.
        Collection<EmployeeAttendanceEntry> allOpenSessions = attendancesDao.getAllByDateTo(
                new IntervalCriteria<Date>(new DateTime(now).plusDays(3).toDate(), false, null, false)
        );
        int ignoredEntries = 0;
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (EmployeeAttendanceEntry attendance : allOpenSessions) {
            DepartmentEntity salaryDepartment = attendance.getSalaryDepartment();
            // Закрываем только открытые сеансы, дата начала которых попадает в доступный период.
            if (attendance.isClosed() || salaryDepartment.isDateInClosedPeriod(attendance.getDateFrom()) ||
                    !salaryDepartment.isInServerPeriod(attendance.getDateFrom()) ||
                    em.getClientPeriodStartDate().after(attendance.getDateFrom())) {
                if (!attendance.isClosed()) { // открытые сеансы вне периода не закрываются, только считаются
                    ignoredEntries++;
                }
                continue;
            }

            // The session start, not getDateFrom(), is what the age and the close date are
            // measured from.
            Date attendanceBegin = attendance.getPersonalSessionStart();
            if (attendance.isByPersonalSession() && now != null && attendanceBegin.before(now)) {
                // Counts whole calendar days between the two dates, ignoring the time; for
                // example, a start on the 1st at 23:00 and now on the 3rd at 01:00 gives 2.
                int daysBetween = Days.daysBetween(
                        new LocalDate(attendanceBegin),
                        new LocalDate(now)
                ).getDays();
                if (daysBetween >= maximumDays) {
                    LOG.warn.format(
                            "Autoclosing: attendance opened too long (>= %s days) from %s to now %s, attendance: %s",
                            maximumDays, DateUtils.format(DateUtils.DATETIME_FORMAT, attendanceBegin),
                            DateUtils.DATETIME_FORMAT.format(now), attendance);
                    // With maximumDays 2 and a start on the 1st at 18:00, a run on the 4th gives
                    // daysBetween 3, so the close date is midnight of the 3rd; a run on the 3rd
                    // gives exactly 2, so the session closes at now.
                    Date closeDate = daysBetween > maximumDays ? new LocalDate(attendanceBegin).plusDays(maximumDays).toDate() : now;
                    // The event is fired before the entry's comment, flag and dates are changed.
                    BackEvents.fireAttendanceEntryAutoClosed(attendance, maximumDays, closeDate);

                    String autoComment = LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_autoclosed_comment,
                            new Object[]{
                                    attendance.getEmployee().getName(),
                                    attendance.getEffectiveRole() == null ? "null" : attendance.getEffectiveRole().getName(),
                                    DateUtils.format(DateUtils.DATETIME_FORMAT, attendanceBegin),
                                    DateUtils.format(DateUtils.DATETIME_FORMAT, closeDate),
                                    maximumDays
                            }
                    );

                    StringBuilder sb = new StringBuilder();
                    // An existing comment is kept and the generated text goes after a blank line;
                    // the whole result is passed through trimComment before it is stored.
                    if (StringUtils.isEmpty(attendance.getComment())) {
                        sb.append(autoComment);
                    } else {
                        sb.append(attendance.getComment());
                        sb.append("\n\n");
                        sb.append(autoComment);
                    }
                    attendance.setComment(HibernateUtil.trimComment(sb.toString()));
                    attendance.setAutoClosed(true);
                    // The start stays the same; only the end of the session is set, to the chosen
                    // close date.
                    attendance.setDates(attendanceBegin, closeDate);
                }
            }
        }
        // The counter holds only open entries skipped by the period checks; closed entries are not
        // counted.
        LOG.debug.format(
                "Autoclosing: %d opened attendances were not closed, cause they were too old and out of period.",
                ignoredEntries
        );
    }
}
