/*
 * Checks the front exchange services by sending admin calls to a running server and, in some
 * tests, reading the server's in-process singletons straight after. Before the tests, a JDK HTTP
 * server on a free loopback port answers the face recognition paths with fixed JSON, and its URL
 * becomes the server's find-face base URL. The SMTP listener is opened only when emailSending
 * runs: it accepts one connection and stores the received message in the shared mail buffer, which
 * the test then searches. stop shuts both listeners and deletes the notification settings file the
 * server writes to its working folder.
 */
package resto.front;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.payment.PaymentSystem;
import resto.frontnet.FrontBalances;
import resto.replication.ServerInstance;
import resto.watchdog.notification.NotificationConfiguration;

/**
 * Службы обмена с фронтом через сервлет на запущенном сервере: стоп-листы, обновления фронта, отправка писем
 * (SMTP-сервер теста на этой машине), распознавание лиц (HTTP-сервис теста).
 */
public class FrontNetServicesTest {

    private static HttpServer faces;
    /**
     * Stays null until emailSending starts the listener, which is why stop checks it.
     */
    private static ServerSocket smtp;
    /**
     * Filled by the SMTP thread with each DATA line plus '\n', and read by emailSending after
     * sendEmail returns.
     */
    private static final StringBuilder mail = new StringBuilder();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        faces = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so each of the three paths answers every request under
        // it.
        face("/galleries/", "{}");
        face("/identify/", "{\"results\":{\"photo\":[{\"probability\":0.9,\"face\":{\"id\":\"face-7\"}}]}}");
        face("/face/", "{\"results\":[{\"is_double\":false,\"id\":\"face-8\"}]}");
        // The server is started only after all contexts are added, so no request can arrive at a
        // missing path.
        faces.start();
        StartedServer.start("find-face-base-url", "http://127.0.0.1:" + faces.getAddress().getPort() + "/");
    }

    /**
     * Registers a handler that reads the whole request and replies 200 with the given JSON only
     * when the Authorization header is exactly "Token tok1". Any other header gets 401 with the
     * same body, which is how a wrong or empty token is made to fail.
     */
    private static void face(String path, String json) {
        faces.createContext(path, exchange -> {
            // The request body is read to its end before replying, even though its content is not
            // used.
            exchange.getRequestBody().readAllBytes();
            boolean authorized = "Token tok1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        // Zero means stop at once, without waiting for exchanges still open.
        faces.stop(0);
        if (smtp != null) {
            smtp.close();
        }
        // копия настроек уведомлений, которую сервер пишет в свою папку
        Files.deleteIfExists(Paths.get("notification-configuration.xml"));
    }

    private static void assertSuccess(Answer answer) {
        // The whole answer is the failure message, so an unexpected status shows the body.
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
    }

    @Test
    public void frontBalances() throws Exception {
        assertSuccess(StartedServer.admin("frontBalances", "setStopListMode", "<args><useStopListForGroup>true</useStopListForGroup></args>"));
        // The server runs in this JVM, so the mode set through the servlet can be checked on the
        // singleton directly.
        assertTrue(FrontBalances.getInstance().isUseStopListForGroup());
        assertSuccess(StartedServer.admin("frontBalances", "setStopListMode", "<args><useStopListForGroup>false</useStopListForGroup></args>"));
        assertFalse(FrontBalances.getInstance().isUseStopListForGroup());
    }

    @Test
    public void frontUpdate() throws Exception {
        Answer registered = StartedServer.admin("frontUpdate", "registerPaymentSystem", "<args><name>paysys</name><friendlyName>Pay System</friendlyName></args>");
        assertSuccess(registered);
        assertEquals("true", registered.get("returnValue"));
        // The entity is read by the named Guid the test expects registration to use, which proves
        // it was stored under that id.
        PaymentSystem system = RestoServiceLocator.get(EntityManager.class).get(PaymentSystem.class, Guid.named("paymentSystem_paysyspaymentSystem"));
        assertEquals("paysys", system.getName());
        // Registering the same name a second time, with another friendly name, still returns true.
        assertEquals("true", StartedServer.admin("frontUpdate", "registerPaymentSystem",
                "<args><name>paysys</name><friendlyName>Other</friendlyName></args>").get("returnValue"));

        Answer transactions = StartedServer.admin("frontUpdate", "getPlastekTransactionsForVerify", "<args><terminalId>T1</terminalId></args>");
        assertSuccess(transactions);
        // An empty returnValue means no transactions wait for verification on terminal T1.
        assertEquals("", transactions.get("returnValue"));
    }

    /** SMTP-сервер на этой машине: принимает одно письмо и запоминает его. */
    private static int startSmtp() throws Exception {
        // Backlog 1 on the loopback address with a free port, enough for the single message this
        // test sends.
        smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The thread accepts exactly one connection, so a second message would not be received.
        Thread thread = new Thread(() -> {
            try (Socket socket = smtp.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                OutputStream out = socket.getOutputStream();
                // The greeting is sent first, since an SMTP client waits for it before its first
                // command.
                out.write("220 test\r\n".getBytes(StandardCharsets.US_ASCII));
                // True between the DATA command and the lone dot, while message lines are being
                // collected.
                boolean data = false;
                // Reads until the client closes the connection; QUIT alone does not end the loop.
                for (String line; (line = in.readLine()) != null; ) {
                    String reply = null;
                    if (data) {
                        // A lone dot ends the message; it is confirmed with 250 and not stored.
                        if (line.equals(".")) {
                            data = false;
                            reply = "250 queued";
                        } else {
                            mail.append(line).append('\n');
                        }
                    } else if (line.startsWith("DATA")) {
                        data = true;
                        reply = "354 go";
                    } else {
                        // QUIT gets 221, and every other command, such as HELO, MAIL or RCPT, gets
                        // a plain 250.
                        reply = line.startsWith("QUIT") ? "221 bye" : "250 ok";
                    }
                    // reply stays null only for message lines, which get no answer of their own.
                    if (reply != null) {
                        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // сокет закрыт
            }
        });
        // Daemon, so a listener still waiting on accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The port is what the notification configuration needs as smtpPort.
        return smtp.getLocalPort();
    }

    @Test
    public void emailSending() throws Exception {
        String request = "<args><request cls=\"EmailSendingRequest\"><receiver>guest@example.org</receiver><subject>Order 12</subject>"
                + "<body>Your order is on its way</body><orderNumber>12</orderNumber></request></args>";
        Answer notConfigured = StartedServer.admin("emailSending", "sendEmail", request);
        // With no SMTP host set, the request still succeeds, and the failure is reported in
        // isError and errorText.
        assertSuccess(notConfigured);
        assertEquals("true", notConfigured.get("isError"));
        assertEquals("SMTP server is not configured", notConfigured.get("errorText"));

        // The configuration is a singleton, and its existing id lets the update below change it
        // rather than add another.
        Guid config = RestoServiceLocator.get(EntityManager.class).getSingleton(NotificationConfiguration.class).getId();
        // startSmtp runs while the arguments are being built, so the listener is up before the
        // server is told where to send mail.
        assertSuccess(StartedServer.admin("restoSetup", "updateErrorNotificationConfiguration", "<args><config cls=\"NotificationConfiguration\" eid=\""
                + config + "\"><smtpHost>127.0.0.1</smtpHost><smtpPort>" + startSmtp() + "</smtpPort><smtpUser>resto@example.org</smtpUser></config></args>"));
        Answer sent = StartedServer.admin("emailSending", "sendEmail", request);
        assertSuccess(sent);
        assertEquals("false", sent.get("isError"));
        // Checks the subject and recipient headers and the body text in what the listener
        // received.
        assertTrue(mail.toString(), mail.indexOf("Subject: Order 12") >= 0 && mail.indexOf("To: guest@example.org") >= 0
                && mail.indexOf("Your order is on its way") >= 0);
    }

    private static Answer saveFaceSettings(String token) throws Exception {
        // The face settings are stored per department, keyed by the department of this server
        // instance.
        Guid department = RestoServiceLocator.get(EntityManager.class).getSingleton(ServerInstance.class).getRmsDepartment().getId();
        return StartedServer.admin("restoSetup", "updateIikoCard51Settings", "<args><iikoCard51Settings cls=\"IikoCard51Settings\" "
                + "eid=\"a96ce8f8-5135-443c-8c58-fc96dc61fe86\"><departmentSpecific><k>" + department + "</k><v><findFaceEnabled>true</findFaceEnabled>"
                + "<findFaceAuthorizationToken>" + token + "</findFaceAuthorizationToken><findFaceIdentificationThreshold>0.7</findFaceIdentificationThreshold>"
                + "<findFaceFolder>guests</findFaceFolder></v></departmentSpecific></iikoCard51Settings></args>");
    }

    @Test
    public void findFace() throws Exception {
        String photo = "<args><imageData>/9j/4AAQSkZJRg==</imageData></args>";
        assertSuccess(saveFaceSettings(""));
        Answer noToken = StartedServer.admin("findFaceService", "identifyPhoto", photo);
        assertEquals(noToken.toString(), "SYSTEM_ERROR", noToken.get("resultStatus"));
        assertEquals("FindFace token is not set in iikoCard5 settings.", noToken.get("errorString"));

        assertSuccess(saveFaceSettings("tok1"));
        assertEquals("face-8", StartedServer.admin("findFaceService", "registerGuestPhoto", photo).get("returnValue"));
        // face-7 comes from the /identify/ answer, whose probability of 0.9 is above the 0.7
        // threshold saved with the settings.
        assertEquals("face-7", StartedServer.admin("findFaceService", "identifyPhoto", photo).get("returnValue"));
    }
}
