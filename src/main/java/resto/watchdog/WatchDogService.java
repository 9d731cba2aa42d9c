/*
 * Exposes a remote operation that hands a watchdog check result to every NotificationListener
 * registered in the service locator. When no listener is registered, the result is only logged as
 * a warning.
 */
package resto.watchdog;

import java.util.Map;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.NotificationListener;

@RemoteService(name = "watchDog")
public class WatchDogService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Вызвать для всех зарегистрированных листенеров событие о готовности разослать уведомление об ошибке
     * @param checkResult результат прогона сервиса
     */
    @NotTransacted
    @Op
    public static void notify(@Arg("checkResult") CheckResult checkResult) {

        Map<String, NotificationListener> listeners = RestoServiceLocator.getInstance().getServices(NotificationListener.class);
        // Both a null and an empty map are handled, so with no listeners the result is dropped
        // instead of failing the remote call.
        if (listeners == null || listeners.isEmpty()) {
            LOG.warn.format("Notification listeners not found. Cannot notify about problem %s", checkResult);
            return;
        }
        for (NotificationListener notificationListener : listeners.values()) {
            notificationListener.fireNewResultReceived(checkResult);
        }

    }
}
