package resto.watchdog;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/** Диагностика и сторож на запущенной программе: проверки системы, результаты проверок, уведомление о проблеме. */
public class WatchdogServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    @Test
    public void systemDiagnostics() throws Exception {
        Answer diagnostics = StartedServer.admin("diagnostics", "getSystemDiagnostics",
                "<args><checkSoldModifiers>true</checkSoldModifiers>"
                        + "<attendanceDateFrom>2026-01-01T00:00:00.000+00:00</attendanceDateFrom><stores/></args>");
        assertEquals(diagnostics.toString(), "SUCCESS", diagnostics.get("resultStatus"));
        assertEquals("false", diagnostics.get("licenseExpired"));
        assertEquals("false", diagnostics.get("warnNegativeBalance"));
    }

    @Test
    public void watchdogCheckResults() throws Exception {
        Answer results = StartedServer.admin("systemService", "getWatchdogCheckResults", "<args/>");
        assertEquals(results.toString(), "SUCCESS", results.get("resultStatus"));
    }

    @Test
    public void notifyAboutProblem() throws Exception {
        Answer notify = StartedServer.admin("watchDog", "notify", "<args><checkResult><severity>WARNING</severity>"
                + "<message>disk almost full</message><checkerId>DiskSpaceChecker</checkerId></checkResult></args>");
        assertEquals(notify.toString(), "SUCCESS", notify.get("resultStatus"));
    }
}
