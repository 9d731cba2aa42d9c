/*
 * Drives the launcher and device-agent servlets with mock HTTP requests on a started server. A
 * launcher login returns a terminal token in a response header, and frontCall presents that token
 * with the terminal id launcher-21 to call a service; an unknown token gets AUTH_FAILED. In the
 * agent test, an admin call waits on another thread while the agent polls for a task, receives the
 * font-list command and posts the fonts back, which completes the admin call. The last test stores
 * an agent through a servlet wrapper that sets the request's remote address.
 */
package resto.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import resto.StartedServer;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.agent.Agent;
import resto.devices.agent.AgentServlet;
import resto.rpc.RPCHeaders;
import resto.rpc.ServicesServlet;
import resto.utils.HashUtils;

/** Лаунчер регистрирует рабочее место и выдаёт токен; агент устройств забирает команду и возвращает результат. */
public class LauncherAndAgentTest {

    private static final String AGENT = "22222222-0000-0000-0000-000000000021";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    /**
     * The password is sent only as its SHA-1 hash, and tokenAuthenticationSupported asks for a
     * token in the reply; launcherUuid matches the terminal id that frontCall sends.
     */
    private static MockHttpServletResponse launcher(String login, String password) throws Exception {
        return StartedServer.post(new LauncherServlet(), "/launcher", "<r><launcherUuid>launcher-21</launcherUuid>"
                + "<tokenAuthenticationSupported>true</tokenAuthenticationSupported><loginName>" + login + "</loginName>"
                + "<passwordHash>" + HashUtils.sha1Hash(password) + "</passwordHash><launcherName>Касса 1</launcherName></r>");
    }

    /**
     * Authenticates with the FRONT_FF auth type, the terminal id and a token header instead of a
     * login and password.
     */
    private static MockHttpServletResponse frontCall(String token) throws Exception {
        return StartedServer.post(new ServicesServlet(), "/services/information?methodName=getServerUnixTimeInMillis", "<args/>",
                RPCHeaders.AUTH_TYPE.getName(), "FRONT_FF", RPCHeaders.TERMINAL_ID.getName(), "launcher-21",
                RPCHeaders.TERMINAL_TOKEN.getName(), token);
    }

    @Test
    public void launcherRegistersTerminalAndRefusesWrongPassword() throws Exception {
        MockHttpServletResponse refused = launcher(StartedServer.ADMIN, "wrong");
        // A wrong password answers 401 and puts the reason code in a dedicated header.
        assertEquals(401, refused.getStatus());
        assertEquals("LOGIN_OR_PASSWORD_INCORRECT", refused.getHeader(LauncherServletResponseHttpHeaders.AUTH_FAILURE_REASON_CODE.getName()));

        MockHttpServletResponse registered = launcher(StartedServer.ADMIN, StartedServer.ADMIN);
        assertEquals(200, registered.getStatus());
        assertTrue(registered.getContentAsString(), registered.getContentAsString().contains("<result>ok</result>"));
        // The token arrives in a header, not in the body, and is needed for the service call that
        // follows.
        String token = registered.getHeader(RPCHeaders.TERMINAL_TOKEN.getName());
        assertNotNull(token);

        assertTrue(frontCall(token).getContentAsString().contains("<resultStatus>SUCCESS</resultStatus>"));
        // An unknown token is reported in the AUTH_RESULT header.
        assertEquals("AUTH_FAILED", frontCall("44444444-0000-0000-0000-000000000001").getHeader(RPCHeaders.AUTH_RESULT.getName()));
    }

    @Test
    public void agentTakesCommandAndAnswersIt() throws Exception {
        String agent = "<agentId>" + AGENT + "</agentId><addresses><i>http://127.0.0.1:9020</i></addresses><localTime>0</localTime><name>agent21</name>";
        // The admin call runs on another thread because it waits for the agent's answer; calling
        // it here would block before the agent could post.
        CompletableFuture<StartedServer.Answer> fonts = CompletableFuture.supplyAsync(() -> {
            try {
                return StartedServer.admin("agent", "getFontNamesForPrinting", "<args><agentId>" + AGENT + "</agentId></args>");
            } catch (Exception e) {
                // Checked exceptions cannot leave the supplier, so they are wrapped; fonts.get()
                // then throws them as an ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        // The agent's poll returns the pending GetFontsListTask, and that task's id must be sent
        // back as taskId so the server can match the answer to the waiting call.
        String command = StartedServer.post(new AgentServlet(), "/agent", "<r cls=\"AgentGetTask\">" + agent + "</r>").getContentAsString();
        Matcher taskId = Pattern.compile("<r cls=\"GetFontsListTask\"><id>([^<]+)</id>").matcher(command);
        assertTrue(command, taskId.find());

        StartedServer.post(new AgentServlet(), "/agent", "<r cls=\"FontsList\">" + agent + "<taskId>" + taskId.group(1)
                + "</taskId><fonts><i>Arial</i><i>Courier</i></fonts></r>");
        // Blocks until the admin call completes with the FontsList the agent posted.
        String answer = fonts.get().body;
        assertTrue(answer, answer.contains("<returnValue cls=\"FontsList\">") && answer.contains("<fonts><i>Arial</i><i>Courier</i></fonts>"));

        // агента без задач не ждут: неизвестный агент отсеивается сразу
        StartedServer.Answer unknown = StartedServer.admin("agent", "getAgentInfo",
                "<args><agentIds><i>33333333-0000-0000-0000-000000000001</i></agentIds></args>");
        assertEquals("SUCCESS", unknown.get("resultStatus"));
        // An unknown agent still yields SUCCESS, with an empty returnValue.
        assertEquals("", unknown.get("returnValue"));
    }

    /** Агент с двумя адресами, loopback-адрес не последний: сохраняется, loopback заменён адресом, с которого пришёл запрос. */
    @Test
    public void agentWithTwoAddressesIsSavedWithLoopbackReplaced() throws Exception {
        String id = "22222222-0000-0000-0000-000000000022";
        // Wraps AgentServlet to set the remote address on the mock request before delegating.
        HttpServlet fromLan = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                ((MockHttpServletRequest) request).setRemoteAddr("192.168.5.21");
                new AgentServlet().service(request, response);
            }
        };
        // The loopback address is listed first and the LAN address second.
        StartedServer.post(fromLan, "/agent", "<r cls=\"AgentOkResult\"><agentId>" + id + "</agentId><addresses><i>http://127.0.0.1:9020</i>"
                + "<i>http://10.0.0.5:9020</i></addresses><localTime>0</localTime><name>agent22</name><taskId>" + id + "</taskId></r>");
        Agent agent = RestoServiceLocator.get(EntityManager.class).get(Agent.class, Guid.parseUUID(id));
        assertEquals(Arrays.asList("http://10.0.0.5:9020", "http://192.168.5.21:9020"), new ArrayList<>(agent.getAddresses()));
    }
}
