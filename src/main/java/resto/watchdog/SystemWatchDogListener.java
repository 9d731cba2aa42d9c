package resto.watchdog;

/**
 * Слушатель событий из системы-сторожа.
 */
public interface SystemWatchDogListener {

    /**
     * Вызывается при получении нового результата проверки.
     *
     * @param checkResult результат
     */
    void fireNewResultReceived(CheckResult checkResult);
}
