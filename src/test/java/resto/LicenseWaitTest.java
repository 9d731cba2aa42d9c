/*
 * Starts the server from a fresh temporary home with no license and waits until it reaches
 * WAITING_LICENSE. The tests then check that a license-data folder was made in that home and that
 * shutdown ends the wait. Methods run in name order, so the folder check sees the waiting server
 * before the shutdown test stops it.
 */
package resto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.server.RuntimeContext;
import resto.server.ServerState;

/**
 * Запуск с проверкой лицензии, как в Tomcat, без лицензии: сервер ждёт её с папкой данных лицензии в домашнем каталоге,
 * а остановка прерывает ожидание.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenseWaitTest {

    private static File home;

    private static RestoRuntimeManager runtime;

    @BeforeClass
    public static void startWithoutLicense() throws Exception {
        // домашний каталог консольного контекста - user.dir
        home = Files.createTempDirectory("resto-home").toFile();
        // Must be set before the console context is created, since that context takes its home
        // from user.dir.
        System.setProperty("user.dir", home.getPath());
        System.setProperty("db-vendor", "POSTGRES");
        System.setProperty("db-user-connection-url", "jdbc:postgresql://127.0.0.1:5432/postgres?user=postgres");
        RuntimeContext.setRuntimeContextIfNotSet(RuntimeContext.createConsoleContext(true));
        runtime = (RestoRuntimeManager) RestoServiceLocator.get(RuntimeManager.class);
        runtime.startupLater(true);
        // Waits up to 60000 ms for WAITING_LICENSE, so both tests start from that state.
        runtime.awaitChangingState(ServerState.WAITING_LICENSE, 60000);
    }

    @Test
    public void licenseDataFolderIsMadeInHome() {
        assertTrue(new File(home, "license-data").isDirectory());
        // The server must still be waiting here, because this test runs before the shutdown test.
        assertEquals(ServerState.WAITING_LICENSE, runtime.getState());
    }

    /**
     * The timeout fails the test instead of letting it hang if shutdown does not end the license
     * wait.
     */
    @Test(timeout = 60000)
    public void stopInterruptsLicenseWait() {
        runtime.shutdown();
        assertTrue(runtime.isStopped());
    }
}
