package resto.core;

import java.util.concurrent.ScheduledFuture;

import resto.RestoProperties;
import resto.ShutdownListener;
import resto.server.ServerState;

/**
 * Управление жизненным циклом сервера: запуск, состояние, остановка.
 */
public interface RuntimeManager {

    /** Запустить систему в фоне. */
    void startupLater(boolean checkLicense);

    /** Проверяет, что система запущена; если нет, запускает её либо отклоняет запрос. */
    void assertStarted(RequestProcessingInfo request);

    /** Бросает исключение, если система останавливается. */
    void assertWorking();

    void shutdown();

    void addShutdownListener(ShutdownListener listener);

    boolean isWorking();

    /**
     * isStarted checks without waiting. waitStarted blocks until startup ends.
     */
    boolean isStarted();

    /** Ждёт окончания запуска; false, если сервер остановлен или не запустился. */
    boolean waitStarted();

    boolean isLicenseCheckEnabled();

    ServerState getState();

    String getCompanyName();

    ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period);

    RestoProperties getProperties();
}
