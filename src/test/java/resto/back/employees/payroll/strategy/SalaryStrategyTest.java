/*
 * Checks that SalaryStrategy reports a single worked interval for a shift that attendance covers
 * in two parts around a break. Proxied DAOs give the strategy one 8-hour schedule item and two
 * attendance entries, and the expected result is the whole shift rather than the two attended
 * pieces.
 */
package resto.back.employees.payroll.strategy;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleType;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DayTime;

/** Отработанное время по окладу: смена засчитывается целиком, если её пересекает посещение. */
public class SalaryStrategyTest {

    /**
     * All times fall on one fixed day, so the hour alone orders them.
     */
    private static Date at(int hour) {
        return new LocalDateTime(2025, 3, 10, hour, 0).toDate();
    }

    /**
     * Every method of the proxied DAO returns the same result regardless of its arguments, so
     * queries by user or by period are not filtered.
     */
    private static <T> T dao(Class<T> type, Object result) {
        return type.cast(Proxy.newProxyInstance(SalaryStrategyTest.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> result));
    }

    @Test
    public void shiftWithBreakCountedOnce() {
        // A null user is enough because the DAO proxies ignore their arguments.
        User user = null;
        // The shift type starts at 9:00 and lasts 480 minutes, which matches the 9–17 item below.
        ScheduleType day = new ScheduleType(Guid.next(), "d", "d", new DayTime(9, 0), 480);
        EmployeeScheduleItem shift = new EmployeeScheduleItem(Guid.next(), user, day, at(9), at(17), null, 0, null);
        // Перерыв: посещения 9-12 и 13-17 в одной смене
        EmployeeAttendanceEntry beforeBreak = new EmployeeAttendanceEntry(at(9), at(12), user, null, null);
        EmployeeAttendanceEntry afterBreak = new EmployeeAttendanceEntry(at(13), at(17), user, null, null);
        // Only the schedule and attendance DAOs are supplied; every other constructor argument is
        // null.
        SalaryStrategy strategy = new SalaryStrategy(null,
                dao(EmployeeScheduleItemDao.class, Collections.singletonList(shift)),
                dao(EmployeeAttendanceEntriesDao.class, Arrays.asList(beforeBreak, afterBreak)),
                null, null, null, null);

        // The expected result is one interval from 9 to 17, even though attendance leaves 12 to 13
        // uncovered.
        assertEquals(Collections.singletonList(new DateInterval(at(9), at(17))),
                strategy.calculateWorkedIntervalsForNow(user, null, at(0), at(23), at(20)));
    }
}
