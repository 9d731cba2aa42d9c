/*
 * Turns how long the entities synchronizer has gone without saving data into a watchdog result.
 * performCheck reads the unsaved period and compares it with two millisecond thresholds to choose
 * SUCCESS, ERROR or FATAL. For a failure it builds a localized message, joined with spaces, from
 * the minutes elapsed, then either the minutes left plus a data loss warning or a suspension
 * notice, then a contact request, the error code and the cause chain. The last logged message is
 * kept between calls, so a repeated identical message is returned every time but logged once.
 */
package resto.watchdog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesFlushTimer;
import resto.db.maintenance.DatabaseErrorCode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

public class EntitiesFlushTimerChecker extends AbstractWatchDogChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private EntitiesDatabaseSynchronizer flushTimer;

    /**
     * Порог периода несохранённых данных в мс, при превышении которого выдаётся ошибка.
     */
    private int flushAlarmThresholdMs;

    /**
     * Порог периода несохранённых данных в мс, при превышении которого выдаётся фатальная ошибка.
     */
    private int flushFatalThresholdMs;

    /**
     * Text of the last message that was logged; it stays null until the first failing check, so
     * that first message is always logged.
     */
    private String previousMessage;

    public EntitiesFlushTimerChecker(boolean canRunWhileStarting) {
        // Properties are in seconds and are multiplied by 1000 as ints, e.g. 600 seconds becomes
        // 600000 ms.
        this(RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class),
                1000 * RestoServiceLocator.get(RestoProperties.class).getFlushAlarmThresholdSec(),
                1000 * RestoServiceLocator.get(RestoProperties.class).getFlushFatalThresholdSec(),
                canRunWhileStarting);
    }

    public EntitiesFlushTimerChecker(@NotNull EntitiesDatabaseSynchronizer flushTimer,
                                     int flushAlarmThresholdMs, int flushFatalThresholdMs,
                                     boolean canRunWhileStarting) {
        this.flushTimer = flushTimer;
        this.flushAlarmThresholdMs = flushAlarmThresholdMs;
        this.flushFatalThresholdMs = flushFatalThresholdMs;
        this.canRunWhileStarting = canRunWhileStarting;
    }

    public EntitiesDatabaseSynchronizer getFlushTimer() {
        return flushTimer;
    }

    public void setFlushTimer(EntitiesFlushTimer flushTimer) {
        this.flushTimer = flushTimer;
    }

    public int getFlushAlarmThresholdMs() {
        return flushAlarmThresholdMs;
    }

    public void setFlushAlarmThresholdMs(int flushAlarmThresholdMs) {
        this.flushAlarmThresholdMs = flushAlarmThresholdMs;
    }

    public int getFlushFatalThresholdMs() {
        return flushFatalThresholdMs;
    }

    public void setFlushFatalThresholdMs(int flushFatalThresholdMs) {
        this.flushFatalThresholdMs = flushFatalThresholdMs;
    }

    @Override
    public CheckResult performCheck() {
        long unsavedPeriodMillis = flushTimer.getUnsavedPeriodMillis();
        // The alarm boundary is inclusive: with a threshold of 300000 ms, an unsaved period of
        // exactly 300000 ms still counts as success.
        if (unsavedPeriodMillis <= flushAlarmThresholdMs) {
            return CheckResult.SUCCESS;
        }

        // A period above the alarm threshold and up to the fatal threshold is ERROR; anything
        // beyond it is FATAL. If the fatal threshold is not above the alarm threshold, every
        // failing check is FATAL.
        ProblemSeverity severity = unsavedPeriodMillis <= flushFatalThresholdMs ?
                ProblemSeverity.ERROR : ProblemSeverity.FATAL;

        List<String> messages = new ArrayList<>();

        // toMinutes truncates, so 150000 ms is reported as 2 minutes.
        long unsavedPeriodMinutes = Duration.ofMillis(unsavedPeriodMillis).toMinutes();
        //Сервер не может сохранить данные уже указанное число минут
        messages.add(LocalizationUtil.getMessage(
                RestoServerResources.WATCHDOG_DBSYNC_CANNOT_SAVE_DATA, unsavedPeriodMinutes));


        // Only ERROR results count down to the fatal threshold and warn of data loss; FATAL
        // results report the system as suspended instead.
        if (severity != ProblemSeverity.FATAL) {
            //Сколько минут осталось до фатального порога
            if (flushFatalThresholdMs > 0) {
                // A fatal threshold of zero or less gives no countdown. Otherwise, with a
                // threshold of 600000 and 450000 unsaved, 150000 ms remain and this reports 2
                // minutes.
                long duration = Duration.ofMillis(flushFatalThresholdMs - unsavedPeriodMillis).toMinutes();
                messages.add(LocalizationUtil.getMessage(
                        RestoServerResources.WATCHDOG_DBSYNC_EMERGENCY_MODE, duration));
            }

            //Предупреждение о возможной потере данных
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DATA_LOSS_WARNING));
        } else {
            //Система приостановлена
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_SYSTEM_SUSPENDED));
        }

        //Пожалуйста обратитесь к администратору.
        messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_CONTACT_ADMIN));

        //Код ошибки:%SomeErrorCode%
        DatabaseErrorCode errorCode = flushTimer.getLastErrorCode();
        // The error code is optional, and the message simply omits it when the synchronizer has
        // none.
        if (errorCode != null) {
            messages.add(LocalizationUtil.getMessage(
                    RestoServerResources.WATCHDOG_DBSYNC_ERROR_CODE, LocalizationUtil.getEnumName(errorCode)));
        }

        //Подробнее:
        //level1message
        //level2message
        Throwable lastException = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).getLastException();
        // The exception comes from the synchronizer registered in the service locator, not from
        // the flushTimer field, so a timer given to the constructor or setter does not supply it.
        if (lastException != null) {
            List<String> allCausesMessages = RestoException.getAllCausesMessages(lastException);
            // Cause messages go on separate lines inside a single details entry, unlike the
            // top-level pieces, which are joined by spaces.
            String details = String.join("\n", allCausesMessages);
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, details));
        }

        String newMessage = String.join(" ", messages);
        // Equal text means the condition is unchanged since the last logged check, so the log is
        // skipped. Any change in minutes or cause makes the text differ and logs again.
        if(!Objects.equals(newMessage, previousMessage)) {
            previousMessage = newMessage;
            // FATAL results log at FATAL level and ERROR results at WARN.
            LOG.log(severity == ProblemSeverity.FATAL? Level.FATAL : Level.WARN, newMessage);
        }

        return new CheckResult(severity, newMessage);
    }
}
