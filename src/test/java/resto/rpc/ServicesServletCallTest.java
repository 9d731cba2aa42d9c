/*
 * Tests that ServicesServlet turns remote calls away with status 403 in two cases: while the
 * server is still starting up, and when an anonymous caller comes from an unregistered terminal. A
 * static initializer sets up a console runtime context, loads properties and registers all
 * services once, when the class loads. Each call runs inside RestoServiceLocator.runWithLocator
 * with a locator built by hand, holding only the beans that the test passes in. refusal builds a
 * runtime whose executor throws away queued tasks, so the server never leaves its starting state
 * during the call.
 */
package resto.rpc;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import resto.RestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.upgrade.AEMUpgradeManager;
import resto.localization.LocaleAccessor;
import resto.localization.ResxMessageSource;
import resto.localization.RestoMessageSourceAccessor;
import resto.server.RuntimeContext;

/** Удалённый вызов через сервлет: отказ во время запуска сервера и вызов с незарегистрированного терминала. */
public class ServicesServletCallTest {
    static final RestoProperties PROPERTIES;
    /**
     * Declared as Object because the locator matches beans by their runtime class with isInstance,
     * so the declared type plays no part in the lookup.
     */
    static final Object MESSAGES = new RestoMessageSourceAccessor(new ResxMessageSource(), LocaleAccessor.DEFAULT_LOCALE_ACCESSOR);

    static {
        RuntimeContext.setRuntimeContextIfNotSet(RuntimeContext.createConsoleContext(false));
        try {
            PROPERTIES = new RestoProperties(new RestoEnvironment());
        } catch (IOException e) {
            // A static initializer cannot throw a checked IOException, so it is wrapped. The class
            // then fails to load, and every test in it errors.
            throw new ExceptionInInitializerError(e);
        }
        // The servlet finds services by the names used in the request path below, such as
        // information, replication and marketingSource.
        ServicesRegistry.INSTANCE.registerAllServices();
    }

    /** Локатор отдаёт первый из бинов, подходящий по типу. */
    public static ServiceLocator locator(Object... beans) {
        return new ServiceLocator() {
            public <T> T getService(Class<T> type) {
                // Beans are scanned in argument order and the first match wins. For example, a
                // request for Object returns PROPERTIES, because it comes first in every call.
                for (Object bean : beans) {
                    if (type.isInstance(bean)) {
                        return type.cast(bean);
                    }
                }
                throw new IllegalStateException("No bean " + type);
            }

            public <T> T getService(Class<T> type, String name) {
                // The bean name is ignored, so lookups by name fall back to lookups by type.
                return getService(type);
            }

            public <T> T tryGetService(Class<T> type) {
                // No null is returned for a missing bean. The call throws "No bean" instead, so a
                // lookup the test did not supply fails loudly.
                return getService(type);
            }

            public <T> Map<String, T> getServices(Class<T> type) {
                throw new UnsupportedOperationException();
            }

            public void shutdown() {
            }
        };
    }

    private static MockHttpServletRequest request(String service, String method) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/resto/services/" + service);
        // The service name is carried both in the URI and in pathInfo. The methodName parameter
        // selects the method, and "<args/>" is an empty argument list.
        request.setPathInfo("/" + service);
        request.setParameter("methodName", method);
        request.setContent("<args/>".getBytes());
        return request;
    }

    /** Ответ сервера в состоянии STARTING: отказ без вызова сервиса, причина в заголовке. */
    private static String refusal(AEMUpgradeManager upgradeManager, String service, String method) {
        // запуск поставлен в очередь исполнителя, но ещё не выполнен
        RestoRuntimeManager runtime = new RestoRuntimeManager(null, new RestoExecutor() {
            public void execLater(Runnable task) {
            }
        }, PROPERTIES, null, null, null, null, null);
        // startupLater hands the startup to the no-op executor above, so the runtime stays in the
        // starting state for the whole servlet call.
        runtime.startupLater(true);
        MockHttpServletResponse response = new MockHttpServletResponse();
        RestoServiceLocator.runWithLocator(locator(PROPERTIES, MESSAGES, runtime, upgradeManager), () -> {
            try {
                new ServicesServlet().service(request(service, method), response);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are rethrown through
                // RestoException.
                throw RestoException.rethrow(e);
            }
        });
        assertEquals(403, response.getStatus());
        assertEquals(0, response.getContentAsByteArray().length);
        // The body is empty, so the reason for the refusal can be read only from this header.
        return response.getHeader(RPCHeaders.AUTH_RESULT.getName());
    }

    /** Без отказа запрос ждал бы окончания запуска: отсюда ограничение времени. */
    @Test(timeout = 10000)
    public void refusedWhileStarting() {
        AEMUpgradeManager noUpgrade = new AEMUpgradeManager(null, null, null, null);
        // @RefuseWhileStarting на классе сервиса и на методе
        assertEquals("SERVER_STARTING_UP", refusal(noUpgrade, "marketingSource", "saveMarketingSource"));
        assertEquals("SERVER_STARTING_UP", refusal(noUpgrade, "replication", "checkReplicationRequiredPossible"));
        // пока нужно обновление БД, отклоняется любой запрос
        AEMUpgradeManager upgrading = new AEMUpgradeManager(null, null, null, null) {
            public boolean isUpgradeNeeded() {
                return true;
            }
        };
        // In unregisteredTerminal this same method passes the startup check, so the refusal here
        // comes from the pending upgrade alone.
        assertEquals("DB_UPGRADING", refusal(upgrading, "information", "getServerUnixTimeInMillis"));
    }

    @Test
    public void unregisteredTerminal() throws Exception {
        // после проверки запуска (process): без зарегистрированного терминала вызов не доходит до сервиса
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The locator holds no runtime manager, which is why process is called directly instead of
        // service. A lookup for the runtime would throw "No bean".
        RestoServiceLocator.runWithLocator(locator(PROPERTIES, MESSAGES, new AsyncEntityManager()), () -> {
            try {
                new ServicesServlet().process(request("information", "getServerUnixTimeInMillis"), response);
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        });
        assertEquals(403, response.getStatus());
        // Only the prefix is checked. The rest of the message follows "from".
        assertTrue(response.getContentAsString().startsWith("Anonymous access is not allowed from "));
    }
}
