/*
 * Tests schedule items and attendance entries under a per-instance locator. Its EntityManager
 * proxy rejects the CLOSED date in assertDateInPeriod, and a PayrollCalculation subclass records
 * undo, process and schedule calls in the calls list. The three tests cover paid minutes with a
 * break and pay coefficients, attendance status flags, and date changes. For date changes they
 * check which payroll calls happen and in what order, and that a rejected change leaves the entry
 * untouched. All dates are built by at on March 2025 in local time.
 */
package resto.back.employees;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;

import resto.back.employees.payroll.PayrollCalculation;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DayTime;

/** Смена и посещение: оплачиваемые минуты с перерывом и коэффициентом, статус посещения, смена дат с пересчётом зарплаты. */
public class EmployeeShiftWorkTest {
    /**
     * 1 March 2025 at 00:00, the one date the proxy treats as falling in a closed period.
     */
    private static final Date CLOSED = at(1, 0);
    /**
     * An instance field, and JUnit 4 creates a new test instance per test method, so each test
     * starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /** Менеджер сущностей отклоняет дату CLOSED как закрытый период; расчёт зарплаты записывает вызовы. */
    private final ServiceLocator locator = new ServiceLocator() {
        final Object em = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EntityManager.class}, (p, m, a) -> {
            // Only assertDateInPeriod with its first argument equal to CLOSED throws; every other
            // call returns null.
            if (m.getName().equals("assertDateInPeriod") && CLOSED.equals(a[0]))
                throw new IllegalStateException("closed period");
            return null;
        });
        // The overrides record the entry's or item's end date, so assertions can tell whether a
        // call saw the old or the new end.
        final PayrollCalculation payroll = new PayrollCalculation(null, null, null, null, null, null) {
            public void undoProcessAttendanceEntry(EmployeeAttendanceEntry e, Date now, boolean clear) {
                calls.add("undo " + e.getDateTo());
            }

            public void processNewAttendanceEntry(EmployeeAttendanceEntry e) {
                calls.add("process " + e.getDateTo());
            }

            public java.util.Collection<EmployeeAttendanceEntry> processUpdatedScheduleItem(EmployeeScheduleItem item, Date now, boolean override) {
                calls.add("schedule " + item.getDateTo());
                return Collections.emptyList();
            }
        };

        public <T> T getService(Class<T> type) {
            // Every type other than EntityManager receives the payroll stub.
            return type.cast(type == EntityManager.class ? em : payroll);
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

    private static Date at(int day, int hour) {
        return new LocalDateTime(2025, 3, day, hour, 0).toDate();
    }

    private static AttendanceType type(String koeff, boolean presence) {
        return new AttendanceType(Guid.next(), "t", "t", new BigDecimal(koeff), 0, presence, false);
    }

    private static EmployeeAttendanceEntry attendance(int fromHour, int toHour, AttendanceType type) {
        // Every entry falls on 10 March, and a null type leaves the entry without an attendance
        // type.
        EmployeeAttendanceEntry entry = new EmployeeAttendanceEntry(at(10, fromHour), at(10, toHour), new User(Guid.next(), "u"), null, null);
        entry.setAttendanceType(type);
        return entry;
    }

    @Test
    public void paidMinutesOfShift() {
        RestoServiceLocator.runWithLocator(locator, () -> {
            // Ночная смена 22:00 + 8 ч переходит на следующий день
            ScheduleType night = new ScheduleType(Guid.next(), "n", "n", new DayTime(22, 0), 480);
            EmployeeScheduleItem overnight = new EmployeeScheduleItem(Guid.next(), new User(Guid.next(), "u"), night, new LocalDate(2025, 3, 10), null);
            assertEquals(at(10, 22), overnight.getDateFrom());
            // 22:00 plus 480 minutes gives 06:00 on 11 March.
            assertEquals(at(11, 6), overnight.getDateTo());
            assertEquals(new BigDecimal(480), overnight.getWorkedMinutes());

            ScheduleType day = new ScheduleType(Guid.next(), "d", "d", new DayTime(9, 0), 480);
            day.setDefaultAttendanceType(type("1.5", true));
            EmployeeScheduleItem shift = new EmployeeScheduleItem(Guid.next(), new User(Guid.next(), "u"), day, at(10, 9), at(10, 17), null, 30, null);
            // 9:00 to 17:00 is 480 minutes, minus a 30-minute break gives 450.
            assertEquals(new BigDecimal(450), shift.getWorkedMinutes());
            // 450 minutes at the default type's coefficient 1.5 is 675. compareTo is used because
            // BigDecimal.equals also compares scale.
            assertEquals(0, new BigDecimal("675").compareTo(shift.getWorkedMinutesWithKoeffFromDefaultAttendanceType()));

            // Посещения 8-12 (коэфф. 1, начато до смены) и 13-15 (коэфф. 2); 19-20 вне смены
            List<EmployeeAttendanceEntry> entries = Arrays.asList(attendance(8, 12, null), attendance(13, 15, type("2", true)), attendance(19, 20, null));
            // Clipped to the 9 to 17 shift, 8 to 12 counts 180 minutes and 13 to 15 counts 120.
            // The 19 to 20 entry counts nothing, and the 30-minute break is subtracted once,
            // giving 270.
            assertEquals(180 + 120 - 30, shift.getWorkedMinutesFor(entries));
            // The coefficient 2 doubles the 120 minutes to 240, so 180 + 240 - 30 = 390.
            assertEquals(0, new BigDecimal(180 + 240 - 30).compareTo(shift.getWorkedMinutesWithKoeff(entries)));
            assertEquals(2, shift.calcWorkedIntervalsFor(entries).size());
            // No entries give 0 rather than minus 30, so the break never makes the total negative.
            assertEquals(0, shift.getWorkedMinutesFor(Collections.emptyList()));
            // Перерыв длиннее отработанного не даёт отрицательного времени
            assertEquals(0, new EmployeeScheduleItem(Guid.next(), null, day, at(10, 9), at(10, 9), null, 30, null).getWorkedMinutes().signum());
        });
    }

    @Test
    public void attendanceState() {
        RestoServiceLocator.runWithLocator(locator, () -> {
            EmployeeAttendanceEntry open = new EmployeeAttendanceEntry(new LocalDateTime(2025, 3, 10, 9, 15, 42).toDate(), new User(Guid.next(), "u"), null, null);
            assertFalse(open.isClosed());
            assertTrue(open.isByPersonalSession());
            // The entry opened at 9:15:42 matches a 9:15 argument, so the check ignores seconds.
            assertTrue(open.isOpenedByPersonalSession(new LocalDateTime(2025, 3, 10, 9, 15).toDateTime()));
            open.setPersonalSessionEnd(at(10, 18));
            assertTrue(open.isClosed());
            assertFalse(open.isConfirmed());
            // Once the personal session has an end, the entry is closed and no longer counts as
            // opened by the session.
            assertFalse(open.isOpenedByPersonalSession(new LocalDateTime(2025, 3, 10, 9, 15).toDateTime()));

            EmployeeAttendanceEntry sick = attendance(9, 18, type("0.5", false));
            assertTrue(sick.isConfirmed());
            // A type with the presence flag false makes the entry an absence, and the pay rate is
            // the type's coefficient, 0.5.
            assertEquals(AttendanceStatus.ABSENCE, sick.getStatus());
            assertEquals(new BigDecimal("0.5"), sick.getPayRate());
            assertEquals(AttendanceStatus.PRESENCE, attendance(9, 18, null).getStatus());
            // Without a type, an entry counts as presence with pay rate one.
            assertEquals(BigDecimal.ONE, attendance(9, 18, null).getPayRate());
            sick.setAutoClosed(true);
            sick.setConfirmedManually(true);
            // Marking the entry as confirmed manually clears the auto-closed flag set just before.
            assertFalse(sick.isAutoClosed());
        });
    }

    @Test
    public void changingDatesRecomputesPayroll() {
        RestoServiceLocator.runWithLocator(locator, () -> {
            EmployeeAttendanceEntry entry = attendance(9, 18, null);
            entry.setDates(at(10, 9), at(10, 20));
            // Moving the end from 18:00 to 20:00 first undoes payroll with the old end, then
            // processes with the new one.
            assertEquals(Arrays.asList("undo " + at(10, 18), "process " + at(10, 20)), calls);
            assertNotNull(entry.getModifiedInfo());
            calls.clear();
            entry.setDates(at(10, 9), at(10, 20));
            // Setting the same dates again triggers no payroll calls.
            assertTrue(calls.isEmpty());
            // An end before the start and a start on the closed date are both rejected, and the
            // start date stays 9:00.
            for (Date[] bad : new Date[][]{{at(10, 21), at(10, 20)}, {CLOSED, at(10, 20)}}) {
                try {
                    entry.setDates(bad[0], bad[1]);
                    fail();
                } catch (RuntimeException expected) {
                    assertEquals(at(10, 9), entry.getDateFrom());
                }
            }
            assertTrue(calls.isEmpty());

            ScheduleType day = new ScheduleType(Guid.next(), "d", "d", new DayTime(9, 0), 480);
            EmployeeScheduleItem shift = new EmployeeScheduleItem(Guid.next(), null, day, at(10, 9), at(10, 17), null, 0, null);
            shift.setDates(at(10, 9), at(10, 18));
            // A schedule item's date change calls processUpdatedScheduleItem once, with the new
            // end of 18:00.
            assertEquals(Collections.singletonList("schedule " + at(10, 18)), calls);
        });
    }
}
