/*
 * Runs a command through the RestoExecutor with the caller's terminal session and validation
 * context carried over, and works out the start date of the working data period. The period length
 * comes from the server properties first, then from the cafe settings, and falls back to 60 days.
 * calcPeriodStartDate also writes that length into the cafe settings when the cafe has none.
 */
package resto.db;

import com.google.common.collect.Ordering;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;
import resto.rpc.ServiceMethodCaller;
import resto.utils.collect.CollectionsUtil;
import resto.validate.ValidationContext;

public class AsyncEntityManagerUtilImpl implements AsyncEntityManagerUtil {

    /** По умолчанию длина периода составляет 2 месяца */
    private static final int DEFAULT_PERIOD_LENGTH_DAYS = 60;

    public void callNowWithSessionAndContext(final Runnable cmd) {
        // The session and validation context are read on the calling thread, before the hand-off,
        // so the task can reinstall them wherever it runs.
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        final ValidationContext validationContext = ServiceMethodCaller.getValidationContext();
        // An exception thrown inside the task is stored here and rethrown after execNow returns;
        // it is only seen if the task has finished by that point.
        final AtomicReference<Throwable> throwable = new AtomicReference<>();

        final RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.execNow(() -> {
            final TerminalSession oldSession = TerminalSessionImpl.setSession(terminalSession);
            try {
                ServiceMethodCaller.invokeWith(validationContext, cmd);
            } catch (Exception e) {
                throwable.set(e);
            } finally {
                // Restoring the previous session even after a failure keeps the executing thread
                // from holding on to the caller's session.
                TerminalSessionImpl.setSession(oldSession);
            }
        }, true);

        if(throwable.get() != null) {
            throw RestoException.rethrow(throwable.get());
        }
    }

    public Date calcPeriodStartDate(int periodShiftDays) {
        final RestoCoreProperties restoProperties = RestoServiceLocator.get(RestoCoreProperties.class);
        final CafeSetup cafe = CafeSetup.getCafe();
        Integer periodLengthDays = definePeriodLength();
        // Only fills in a missing value and never overwrites a cafe length that is already set.
        if (cafe.getPeriodLengthDays() == null) {
            cafe.setPeriodLengthDays(periodLengthDays);
        }
        return calcPeriodStartDate(restoProperties.getDbPeriodStart(), periodLengthDays, periodShiftDays);
    }

    private static Date calcPeriodStartDate(@Nullable Date periodStartDate, int periodLengthDays, int periodShiftDays) {
        // The later of the configured start and now minus the length is taken, with null counting
        // as earliest; the shift is added, and the result is capped at today. Example: length 60,
        // no configured start, shift 0 gives the start of the day 60 days ago. A configured start
        // 10 days ago wins instead, and a shift of 30 would land 20 days ahead, so the cap brings
        // it back to today.
        LocalDate periodStartDay = Ordering.natural()
                .min(new LocalDate(), new LocalDate(Ordering.natural().nullsFirst().max(periodStartDate, new DateTime().minusDays(periodLengthDays).toDate())).plusDays(periodShiftDays));
        return periodStartDay.toDateTimeAtStartOfDay().toDate();
    }

    /**
     * Определить длину периода. Приоритет у параметра длины периода из свойств сервера, затем из настроек заведения.
     * По умолчанию {@link #DEFAULT_PERIOD_LENGTH_DAYS}.
     * @return длина периода в днях.
     */
    @Override
    public Integer definePeriodLength() {
        final RestoCoreProperties restoProperties = RestoServiceLocator.get(RestoCoreProperties.class);
        final CafeSetup cafe = CafeSetup.getCafe();
        // A server property, when present, overrides the cafe's own setting.
        final Integer length = CollectionsUtil.firstNotNull(restoProperties.getDbPeriodLengthDays(), cafe.getPeriodLengthDays());
        if (length == null) {
            return DEFAULT_PERIOD_LENGTH_DAYS;
        }
        return length;
    }
}
