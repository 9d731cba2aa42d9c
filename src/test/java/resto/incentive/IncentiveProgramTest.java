/*
 * Tests IncentiveProgram's revenue windows, its needStoreRevenue flag, and the ProgramDelta
 * returned when two programs are compared. Every program comes from the program helper, which
 * varies only the compensation type and the revenue calculation type. All calls run inside a stub
 * locator whose EntityManager proxy ignores the change notices the setters send. The delta checks
 * add one difference at a time, so each expected value shows which difference outranks the ones
 * already present.
 */
package resto.incentive;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;

import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;

/** Программа мотивации: окна выручки, хранение выручки и признаки изменения, по которым пересчитываются начисления. */
public class IncentiveProgramTest {
    /** Сеттеры сущности сообщают менеджеру об изменении; здесь ему нечего делать. */
    private static final Object ENTITY_MANAGER = Proxy.newProxyInstance(IncentiveProgramTest.class.getClassLoader(),
            new Class<?>[]{EntityManager.class}, (proxy, method, args) -> null);

    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            // Every service asked for is the no-op proxy, so setter notifications reach nothing.
            return type.cast(ENTITY_MANAGER);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    private static Date day(int month, int day) {
        // Every date shares one fixed year. LocalDate.toDate gives midnight in the default time
        // zone.
        return new LocalDate(2025, month, day).toDate();
    }

    private static IncentiveProgram program(CompensationType compensation, RevenueCalculationType revenueType) {
        // Availability runs from mid third month to the tenth of the fifth. The revenue window
        // spans the whole third month. The fixed compensation value is 10, and the revenue-level
        // map holds one level, 5.0, paying 1. The comparisons below rely on these values.
        return new IncentiveProgram("p", "", true, null, new SearchInfo(SearchType.PRODUCT, Collections.singleton("a")),
                day(3, 17), day(5, 10), IncentiveType.PERSONAL_REVENUE, null, null, CalculationType.PERCENT, compensation,
                BigDecimal.TEN, false, day(3, 1), day(3, 31), Collections.singletonMap(new BigDecimal("5.0"), BigDecimal.ONE),
                false, new HashMap<>(), Collections.emptySet(), revenueType, null);
    }

    @Test
    public void revenuePeriods() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            Date now = new LocalDateTime(2025, 3, 10, 12, 0).toDate();
            IncentiveProgram monthly = program(CompensationType.REVENUE_LEVEL, RevenueCalculationType.MONTH);
            // MONTH: the revenue window is the calendar month containing now. Its lower bound, the
            // first of the month, is included, and the first of the next month is excluded.
            assertEquals(IntervalCriteria.betweenIncludingLower(day(3, 1), day(4, 1)), monthly.getRevenuePeriod(now));
            // Availability is widened to whole months. The start goes back to the first of its
            // month, and the end moves to the first of the month after the fifth, with both bounds
            // included.
            assertEquals(IntervalCriteria.betweenInclusive(day(3, 1), day(6, 1)), monthly.getAvailabilityPeriodRoundMonth());
            // Only PERIOD revenue needs storing, among the cases checked here.
            assertFalse(monthly.needStoreRevenue());

            IncentiveProgram period = program(CompensationType.REVENUE_LEVEL, RevenueCalculationType.PERIOD);
            // PERIOD, asked before the revenue end: the window runs from the revenue start up to
            // now.
            assertEquals(IntervalCriteria.betweenIncludingLower(day(3, 1), now), period.getRevenuePeriod(now));
            // PERIOD, asked after the revenue end: the upper bound is capped at the last
            // millisecond of the end day, not at the moment asked.
            assertEquals(IntervalCriteria.betweenIncludingLower(day(3, 1), new LocalDateTime(2025, 3, 31, 23, 59, 59, 999).toDate()),
                    period.getRevenuePeriod(day(4, 5)));
            // Unlike MONTH, PERIOD keeps the availability window unrounded.
            assertEquals(IntervalCriteria.betweenInclusive(day(3, 17), day(5, 10)), period.getAvailabilityPeriodRoundMonth());
            assertTrue(period.needStoreRevenue());

            // ALL has no lower bound and covers everything before now.
            assertEquals(IntervalCriteria.lessThan(now), program(CompensationType.REVENUE_LEVEL, RevenueCalculationType.ALL).getRevenuePeriod(now));
            assertFalse(program(CompensationType.REVENUE_LEVEL, RevenueCalculationType.SHIFT).needStoreRevenue());
            IncentiveProgram fixed = program(CompensationType.FIXED_PAYMENT, RevenueCalculationType.PERIOD);
            // With a fixed payment there is no revenue window at all, even though the revenue type
            // is PERIOD.
            assertNull(fixed.getRevenuePeriod(now));
            assertFalse(fixed.needStoreRevenue());
        });
    }

    @Test
    public void calculationDeltas() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            IncentiveProgram fixed = program(CompensationType.FIXED_PAYMENT, RevenueCalculationType.PERIOD);
            IncentiveProgram other = program(CompensationType.FIXED_PAYMENT, RevenueCalculationType.PERIOD);
            // Изменение только даты окончания и незначащие нули суммы пересчёта не требуют
            other.setAvailableTo(day(6, 1));
            other.setFixedCompensationValue(new BigDecimal("10.00"));
            assertEquals(ProgramDelta.EQUAL, fixed.isCalculationAlgorithmEqual(other));
            other.setFixedCompensationValue(BigDecimal.ONE);
            // The fixed values now differ numerically, 10 against 1, so a recalculation is
            // reported.
            assertEquals(ProgramDelta.COMPENSATION_TYPE_FIXED_VALUE, fixed.isCalculationAlgorithmEqual(other));
            other.setSearchInfo(new SearchInfo(SearchType.PRODUCT, Collections.singleton("b")));
            // Both the search elements and the fixed value differ now. SEARCH_INFO_ELEMENTS wins,
            // so elements outrank the fixed value.
            assertEquals(ProgramDelta.SEARCH_INFO_ELEMENTS, fixed.isCalculationAlgorithmEqual(other));
            // При отборе всего меню список элементов не сравнивается
            fixed.setSearchInfo(new SearchInfo(SearchType.ALL_MENU, Collections.singleton("a")));
            other.setSearchInfo(new SearchInfo(SearchType.ALL_MENU, Collections.emptySet()));
            // With all-menu selection on both sides the differing element sets are ignored, so the
            // fixed-value difference shows again.
            assertEquals(ProgramDelta.COMPENSATION_TYPE_FIXED_VALUE, fixed.isCalculationAlgorithmEqual(other));
            other.setPaymentTypes(Collections.emptySet());
            // Setting payment types, even to an empty set, is reported, and it outranks the
            // fixed-value difference.
            assertEquals(ProgramDelta.FILTERING_BY_PAYMENT_TYPES, fixed.isCalculationAlgorithmEqual(other));
            other.setAvailableFrom(day(3, 18));
            // Moving the availability start by one day matters, unlike moving the end earlier. It
            // outranks every difference added before it.
            assertEquals(ProgramDelta.AVAILABILITY_PERIOD, fixed.isCalculationAlgorithmEqual(other));
            other.setActive(false);
            // An activity change outranks all the other differences present at this point.
            assertEquals(ProgramDelta.ACTIVE, fixed.isCalculationAlgorithmEqual(other));

            IncentiveProgram revenue = program(CompensationType.REVENUE_LEVEL, RevenueCalculationType.PERIOD);
            IncentiveProgram changed = program(CompensationType.REVENUE_LEVEL, RevenueCalculationType.PERIOD);
            changed.setRevenueEndDate(day(4, 30));
            assertEquals(ProgramDelta.REVENUE_PERIOD, revenue.isCalculationAlgorithmEqual(changed));
            // Both comparisons report a moved revenue end date.
            assertEquals(ProgramDelta.REVENUE_PERIOD, revenue.isRevenueAlgorithmEqual(changed));
            // Уровни выручки сравниваются с учётом масштаба: 5.0 и 5.00 - разные уровни
            changed.setRevenueCompensationMap(Collections.singletonMap(new BigDecimal("5.00"), BigDecimal.ONE));
            assertEquals(ProgramDelta.REVENUE_MAP, revenue.isCalculationAlgorithmEqual(changed));
            // The calculation comparison now reports the map even though the revenue end still
            // differs. The revenue comparison still reports the period.
            assertEquals(ProgramDelta.REVENUE_PERIOD, revenue.isRevenueAlgorithmEqual(changed));
        });
    }
}
