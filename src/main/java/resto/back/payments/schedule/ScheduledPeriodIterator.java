package resto.back.payments.schedule;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import resto.utils.DateUtils;

/**
 * Итератор дат платежей
 *
 * <ul>
 * <li>Итератор позволяет получить даты возможных платежей в заданном диапазоне дат.</li>
 * <li>Итератор не производит никакие дополнительные проверки кроме тех, что выполняются при создании периода.</li>
 * </ul>
 */
public class ScheduledPeriodIterator implements Iterator<Date> {

    /**
     * Период
     */
    private final ScheduledPeriod period;

    /**
     * Дата от
     */
    private final LocalDate from;

    /**
     * Дата до
     */
    private final LocalDate to;

    /**
     * Текущее состояние итератора
     */
    private LocalDate state;

    /**
     * Исходный день месяца
     */
    private int originalDayOfMonth;


    /**
     * Yields payment dates from start to end inclusive. The first date is the start adjusted to
     * the period type.
     */
    public ScheduledPeriodIterator(final AbstractScheduledPaymentRequest paymentRequest) {
        this(paymentRequest.getPeriod(), paymentRequest.getStart(), paymentRequest.getEnd());
    }

    public ScheduledPeriodIterator(final ScheduledPeriod period, final Date from, final Date to) {
        this(period, DateUtils.toLocalDate(from), DateUtils.toLocalDate(to));
    }

    public ScheduledPeriodIterator(final ScheduledPeriod period, final LocalDate from, final LocalDate to) {
        this.period = period;
        this.from = from;
        this.to = to;
        this.state = adjust(period, from);
        // Kept for EVERY_N_MONTHS so a short month does not shift later dates. Example: starting
        // Jan 31, then plus one month gives Feb 29 (leap year), plus two gives Mar 31.
        this.originalDayOfMonth = state.getDayOfMonth();
    }

    /**
     * Возвращает адаптированную (если возможно) дату, в соответствии с типом периода выполнения операции
     */
    private LocalDate adjust(final ScheduledPeriod period, final LocalDate date) {
        LocalDate result = date;
        if (period.getType().equals(ScheduledPeriodType.DAY_OF_WEEK)) {
            // nextOrSame() keeps a start that already falls on the weekday.
            result = date.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(period.getValue())));
        } else if (period.getType().equals(ScheduledPeriodType.DAY_OF_MONTH)) {
            // If the day has already passed this month, the first date is next month. Example:
            // start Mar 20 with day 15 gives Apr 15.
            if (date.getDayOfMonth() > period.getValue()) {
                result = date.plusMonths(1);
            }
            // Example: day 31 in April becomes Apr 30.
            int safeDayOfMonth = Math.min(period.getValue(), result.lengthOfMonth());
            result = result.withDayOfMonth(safeDayOfMonth);
        }
        return result;
    }

    /**
     * Возвращает инкрементированную (если возможно) дату, в соответствии с типом периода выполнения операции
     */
    private LocalDate increment(final ScheduledPeriod period, final LocalDate date) {
        LocalDate result;
        if (period.getType().equals(ScheduledPeriodType.SINGLE_TIME)) { // Единоразово
            // Pushes the state past any end date, so a one-time period yields exactly one date.
            result = LocalDate.MAX;
        } else if (period.getType().equals(ScheduledPeriodType.DAY_OF_WEEK)) { // В определенный день недели
            result = date.with(TemporalAdjusters.next(DayOfWeek.of(period.getValue())));
        } else if (period.getType().equals(ScheduledPeriodType.DAY_OF_MONTH)) { // В определенный день месяца
            // Clamping uses the configured day rather than the previous date, so 31 recovers after
            // February: Feb 28, then Mar 31.
            final LocalDate tmp = date.plusMonths(1);
            int safeDayOfMonth = Math.min(period.getValue(), tmp.lengthOfMonth());
            result = tmp.withDayOfMonth(safeDayOfMonth);
        } else if (period.getType().equals(ScheduledPeriodType.EVERY_N_DAYS)) { // Через определенное кол-во дней
            result = date.plusDays(period.getValue());
        } else if (period.getType().equals(ScheduledPeriodType.EVERY_N_MONTHS)) { // Через определенное кол-во месяцев
            final LocalDate tmp = date.plusMonths(period.getValue());
            int safeDayOfMonth = Math.min(originalDayOfMonth, tmp.lengthOfMonth());
            result = tmp.withDayOfMonth(safeDayOfMonth);
        } else {
            result = date;
        }
        return result;
    }

    @Override
    public boolean hasNext() {
        // Inclusive of the end date.
        return state.isBefore(to) || state.isEqual(to);
    }

    @Override
    public Date next() {
        if (state.isAfter(to)) {
            throw new NoSuchElementException();
        }
        LocalDate result = state;
        // Advances before returning, so hasNext reflects the following date.
        state = increment(period, state);
        return DateUtils.toDate(result);
    }

    /**
     * Counts with a fresh iterator, so this iterator's position is not changed.
     */
    public int getCount() {
        int count = 0;
        final Iterator<Date> iterator = new ScheduledPeriodIterator(period, from, to);
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }
}
