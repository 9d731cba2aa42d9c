package resto.utils;

import resto.utils.log4j.RestoLogger;

/**
 * Сообщения при остановке сервера: пишутся в лог и в консоль, так как лог к этому моменту может быть уже закрыт.
 */
public final class ShutdownLogHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ShutdownLogHelper() {
    }

    public static void logShutdown(String message) {
        LOG.info(message);
        // The console copy still appears if logging has already been shut down.
        System.out.println(message);
    }
}
