package resto.utils.log4j;

/**
 * Когда отключать вывод лога в консоль (настройка stop-console-logging-mode).
 */
public enum StopConsoleLoggingMode {
    /** После запуска сервера. */
    STARTUP
}
