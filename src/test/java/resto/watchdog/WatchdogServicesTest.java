/*
 * Integration tests against a running server, started once per class by StartedServer. They call
 * admin RPC methods and check the answers and side effects. Two local Wiser SMTP servers on ports
 * chosen by the system receive the notification emails. sendNotificationsTo rewrites the stored
 * NotificationConfiguration singleton through restoSetup.updateErrorNotificationConfiguration, and
 * it first points the configuration at smtp[0]. All tests share both mail servers and that single
 * configuration, so a test that redirects mail or sets minimum periods changes them for the tests
 * that run after it. mailWith polls a server until the expected text appears in its mail.
 */
package resto.watchdog;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.watchdog.notification.NotificationConfiguration;

/** Диагностика и сторож на запущенной программе: проверки системы, результаты проверок, уведомление о проблеме. */
public class WatchdogServicesTest {

    /** SMTP-серверы на этой машине, куда настройки уведомлений направляют письма о проблемах. */
    private static final Wiser[] smtp = new Wiser[2];

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        for (int i = 0; i < smtp.length; i++) {
            smtp[i] = Wiser.create(new SMTPServer.Builder().bindAddress(InetAddress.getByName("127.0.0.1")).port(0));
            smtp[i].start();
        }
        // Sets the configuration once, before any test, so that notifications go to smtp[0] by
        // default.
        sendNotificationsTo(smtp[0]);
    }

    @AfterClass
    public static void stop() throws Exception {
        for (Wiser server : smtp) {
            server.stop();
        }
        // копия настроек уведомлений, которую сервер пишет в свою папку
        Files.deleteIfExists(Paths.get("notification-configuration.xml"));
    }

    private static void sendNotificationsTo(Wiser server) throws Exception {
        sendNotificationsTo(server, "");
    }

    /** more: ещё поля настроек, например минимальные периоды рассылки. */
    private static void sendNotificationsTo(Wiser server, String more) throws Exception {
        // The eid of the existing singleton is sent so that the update changes that stored entity.
        String config = RestoServiceLocator.get(EntityManager.class).getSingleton(NotificationConfiguration.class).getId().toString();
        // Email is switched on and HTTP is switched off. The fields in more are spliced inside the
        // config element after the fixed fields.
        StartedServer.success(StartedServer.admin("restoSetup", "updateErrorNotificationConfiguration", "<args><config cls=\"NotificationConfiguration\" eid=\""
                + config + "\"><smtpHost>127.0.0.1</smtpHost><smtpPort>" + server.getServer().getPortAllocated() + "</smtpPort>"
                + "<to>admin@example.org</to><subject>resto problem</subject><emailNotificationEnabled>true</emailNotificationEnabled>"
                + "<httpNotificationEnabled>false</httpNotificationEnabled>" + more + "</config></args>"));
    }

    /** Письма, пришедшие на server, как только среди них есть text (ждёт до 30 с). */
    private static String mailWith(Wiser server, String text) throws Exception {
        String mail = "";
        // Allows up to 300 polls 100 ms apart, about 30 s in all. Each poll decodes every message
        // received so far as UTF-8 and joins them, so the result also holds mail from earlier
        // tests. If the text never arrives, the last joined string is returned, and the caller's
        // assertion prints it.
        for (int i = 0; i < 300 && !mail.contains(text); i++) {
            Thread.sleep(100);
            mail = server.getMessages().stream().map(m -> new String(m.getData(), StandardCharsets.UTF_8)).reduce("", String::concat);
        }
        return mail;
    }

    @Test
    public void systemDiagnostics() throws Exception {
        // The stores element is an empty list, so the diagnostics run without any store filter.
        Answer diagnostics = StartedServer.admin("diagnostics", "getSystemDiagnostics",
                "<args><checkSoldModifiers>true</checkSoldModifiers>"
                        + "<attendanceDateFrom>2026-01-01T00:00:00.000+00:00</attendanceDateFrom><stores/></args>");
        assertEquals(diagnostics.toString(), "SUCCESS", diagnostics.get("resultStatus"));
        assertEquals("false", diagnostics.get("licenseExpired"));
        assertEquals("false", diagnostics.get("warnNegativeBalance"));
    }

    @Test
    public void watchdogCheckResults() throws Exception {
        SystemWatchDog watchDog = RestoServiceLocator.get(SystemWatchDog.class);
        // Waits up to about 30 s for the watchdog's first check, so that every processor has a
        // last result before the assertions below.
        for (int i = 0; i < 300 && watchDog.getLastCheckPerformed() == null; i++) {
            Thread.sleep(100);
        }
        Answer results = StartedServer.admin("systemService", "getWatchdogCheckResults", "<args/>");
        assertEquals(results.toString(), "SUCCESS", results.get("resultStatus"));
        Map<String, CheckResult> last = new HashMap<>();
        // The map is keyed by checker id, which is why the assertion can look up the license and
        // time zone checkers by name.
        watchDog.getProcessors().forEach(processor -> last.put(processor.getCheckerId(), processor.getLastResult()));
        // проверка лицензии выключена (startupNow(false)): LicenseChecker отвечает SUCCESS; часовой пояс не менялся
        assertTrue(last.toString(), last.get("LicenseChecker").isSuccess() && last.get("TimeZoneChecker").isSuccess());
        // Both checks succeeded, and the answer must not mention either of them, so checks that
        // passed are expected to be left out of the results.
        assertFalse(results.body, results.body.contains("LicenseChecker") || results.body.contains("TimeZoneChecker"));
    }

    @Test
    public void notifyAboutProblem() throws Exception {
        Answer notify = StartedServer.admin("watchDog", "notify", "<args><checkResult><severity>WARNING</severity>"
                + "<message>disk almost full</message><checkerId>DiskSpaceChecker</checkerId></checkResult></args>");
        assertEquals(notify.toString(), "SUCCESS", notify.get("resultStatus"));
        String mail = mailWith(smtp[0], "disk almost full");
        assertTrue(mail, mail.contains("disk almost full") && mail.contains("To: admin@example.org") && mail.contains("Subject: resto problem"));
        // изменённые настройки действуют сразу: следующее письмо идёт на другой сервер
        sendNotificationsTo(smtp[1]);
        StartedServer.success(StartedServer.admin("watchDog", "notify", "<args><checkResult><severity>ERROR</severity>"
                + "<message>database is slow</message><checkerId>DatabaseChecker</checkerId></checkResult></args>"));
        // smtp[1] only counts as the target because the configuration was just rewritten. Mail
        // that reached smtp[0] would leave this poll running until it times out.
        assertTrue(mailWith(smtp[1], "database is slow").contains("database is slow"));
    }

    @Test
    public void minimumPeriodCountsFromLastSentNotification() throws Exception {
        // Sets a minimum gap of 3000 ms between FATAL notifications.
        sendNotificationsTo(smtp[0], "<minimumPeriod><k>FATAL</k><v>3000</v></minimumPeriod>");
        for (String message : new String[] {"fatal one", "fatal two", "fatal three"}) {
            StartedServer.success(StartedServer.admin("watchDog", "notify", "<args><checkResult><severity>FATAL</severity>"
                    + "<message>" + message + "</message><checkerId>DiskSpaceChecker</checkerId></checkResult></args>"));
            // Sends arrive at about 0, 1600 and 3200 ms. The second comes 1600 ms after the first
            // and is dropped. The third comes 3200 ms after the first sent mail and passes. If the
            // period were counted from the dropped second notice, the third would be only 1600 ms
            // after it and would be dropped too, so this spacing tells the two rules apart.
            Thread.sleep(1600);
        }
        // второе уведомление пришло раньше периода и не отправлено; третье - через 3200 мс после первого
        String mail = mailWith(smtp[0], "fatal three");
        assertTrue(mail, mail.contains("fatal one") && mail.contains("fatal three") && !mail.contains("fatal two"));
    }
}
