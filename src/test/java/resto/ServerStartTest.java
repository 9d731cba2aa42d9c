/*
 * Starts the shared test server once for the class, then makes three calls: the server time as
 * admin, which must fall between clock readings taken before and after the call; a PIN code as
 * admin, which must be all digits; and the same PIN call with a wrong password, which must be
 * refused.
 */
package resto;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer.Answer;

/** Запуск сервера за проверкой лицензии на новой базе и первые вызовы: время сервера, вызов администратора, неверный пароль. */
public class ServerStartTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    @Test
    public void startedServerAnswersItsUsers() throws Exception {
        long before = System.currentTimeMillis();
        Answer time = StartedServer.admin("information", "getServerUnixTimeInMillis", "<args/>");
        assertEquals(time.toString(), "SUCCESS", time.get("resultStatus"));
        long serverTime = Long.parseLong(time.get("returnValue"));
        assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());

        Answer pin = StartedServer.admin("users", "generatePinCode", "<args/>");
        assertEquals(pin.toString(), "SUCCESS", pin.get("resultStatus"));
        assertTrue(pin.get("returnValue").matches("\\d+"));

        // Uses the admin login with a wrong password, so authorization fails and the servlet
        // answers 403 with AUTH_FAILED.
        Answer wrong = StartedServer.call("users", "generatePinCode", StartedServer.ADMIN, "wrong", "<args/>");
        assertEquals(403, wrong.status);
        assertEquals("AUTH_FAILED", wrong.authResult);
    }
}
