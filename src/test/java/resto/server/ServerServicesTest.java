/*
 * Calls server services on a started server through StartedServer.admin and reads fields of each
 * Answer; start in the BeforeClass method must run before any admin call.
 */
package resto.server;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.Version;

/** Сервисы сервера на запущенной программе: системные события, сведения для рукопожатия, блокировка исполнителя. */
public class ServerServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    @Test
    public void systemEventsOfThePeriod() throws Exception {
        // A period wide enough to contain the server start must list the SERVER_STARTING event.
        Answer events = StartedServer.admin("systemService", "getSystemEvents",
                "<args><dateFrom>2000-01-01T00:00:00.000+00:00</dateFrom><dateTo>2100-01-01T00:00:00.000+00:00</dateTo></args>");
        assertEquals(events.toString(), "SUCCESS", events.get("resultStatus"));
        assertTrue(events.body, events.body.contains("<eventType>SERVER_STARTING</eventType>"));

        // A one-day period long before the run has no events, and the empty list is written as an
        // empty returnValue.
        Answer none = StartedServer.admin("systemService", "getSystemEvents",
                "<args><dateFrom>2000-01-01T00:00:00.000+00:00</dateFrom><dateTo>2000-01-02T00:00:00.000+00:00</dateTo></args>");
        assertEquals(none.toString(), "", none.get("returnValue"));
    }

    @Test
    public void handshakeSettings() throws Exception {
        Answer settings = StartedServer.admin("HandshakeSettingsService", "getHandshakeSettings", "<args/>");
        assertEquals(settings.toString(), "SUCCESS", settings.get("resultStatus"));
        assertEquals(Version.getCurrentVersion().getLongDescription(), settings.get("version"));
        // installationId must be 36 characters of lowercase hex digits and dashes, the length of a
        // textual UUID.
        assertTrue(settings.get("installationId").matches("[0-9a-f-]{36}"));
    }

    @Test
    public void lockRestoExecutor() throws Exception {
        long before = System.currentTimeMillis();
        // The call holds the executor lock for lockTimeMillis, so the wall time measured around it
        // must be at least 300 ms.
        Answer lock = StartedServer.admin("lockTest", "lockRestoExecutor", "<args><lockTimeMillis>300</lockTimeMillis></args>");
        assertEquals(lock.toString(), "SUCCESS", lock.get("resultStatus"));
        assertTrue(System.currentTimeMillis() - before >= 300);
    }
}
