/*
 * Watches a started server's background work from outside. An admin call schedules period-close
 * tasks, and the database is then polled directly over JDBC until the expected rows appear or
 * vanish. await repeats a read up to 60 times with 500 ms pauses, about 30 seconds, and returns
 * the last value it saw for the assertion. The watchdog test depends on the memory-check setting
 * passed at start.
 */
package resto.web;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;

/** Фоновая работа запущенного сервера: запись сущностей в базу, задания планировщика, проверки сторожа. */
public class BackgroundWorkTest {

    @BeforeClass
    public static void start() throws Exception {
        // проверка памяти сторожа предупреждает, когда свободной памяти меньше порога
        StartedServer.start("free-memory-check-warning-mb", "100000000");
    }

    private static String periodClose(String id, Date planningDate) throws Exception {
        // planningDate is formatted in UTC with an XXX offset, which prints Z, the same form as
        // periodClosingDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only resultStatus is returned, so this shows the task was accepted, not that it ran; the
        // eid becomes the id looked up in scheduledtaskentity.
        return StartedServer.admin("corporation", "schedulePeriodChanges", "<args><tasks><i cls=\"DepartmentPeriodCloseTask\" eid=\"" + id
                + "\"><planningDate>" + format.format(planningDate) + "</planningDate><period>NONE</period>"
                + "<periodClosingDate>2026-11-30T00:00:00.000Z</periodClosingDate></i></tasks></args>").get("resultStatus");
    }

    private static String query(String sql, String parameter) throws Exception {
        // The URL is read from the db-user-connection-url system property, which must be set
        // before any query runs.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, parameter);
            ResultSet result = statement.executeQuery();
            // Returns the first column of the first row, or null when there are no rows.
            return result.next() ? result.getString(1) : null;
        }
    }

    private static <T> T await(Callable<T> value, T expected) throws Exception {
        T last = null;
        // The value is read before the comparison, so a match on the first read returns without
        // sleeping; expected must be non-null because equals is called on it.
        for (int i = 0; i < 60 && !expected.equals(last = value.call()); i++) {
            Thread.sleep(500);
        }
        return last;
    }

    @Test
    public void savedTaskReachesDatabase() throws Exception {
        String id = "55555555-0000-0000-0000-000000000001";
        // Planning one hour ahead keeps the task waiting, so its row stays in the table and the
        // count reaches 1.
        assertEquals("SUCCESS", periodClose(id, new Date(System.currentTimeMillis() + 3600_000)));
        assertEquals("1", await(() -> query("select count(*) from scheduledtaskentity where id = cast(? as uuid)", id), "1"));
    }

    @Test
    public void scheduledPeriodCloseRuns() throws Exception {
        // Planning at the current time makes the task due at once; running it writes the closing
        // date into the department XML and removes its scheduled row, so the count drops to 0.
        assertEquals("SUCCESS", periodClose("55555555-0000-0000-0000-000000000002", new Date()));
        String xml = "<periodClosingDate>2026-11-30T00:00:00.000Z</periodClosingDate>";
        assertEquals(Boolean.TRUE, await(() -> query("select xml from entity where type = ?", "Department").contains(xml), true));
        assertEquals("0", await(() -> query("select count(*) from scheduledtaskentity where id = cast(? as uuid)",
                "55555555-0000-0000-0000-000000000002"), "0"));
    }

    @Test
    public void watchdogReportsCheck() throws Exception {
        assertEquals(Boolean.TRUE, await(() -> StartedServer.admin("systemService", "getWatchdogCheckResults", "<args/>").body
                .contains("<severity>WARNING</severity><message>Watchdog memory warning"), true));
    }
}
