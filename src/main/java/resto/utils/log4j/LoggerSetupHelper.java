package resto.utils.log4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Переключение настроек log4j во время работы сервера: отдельный лог запуска, вывод в консоль,
 * фильтрация сообщений отдельных методов.
 */
public final class LoggerSetupHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Имя appender-а корневого логгера, пишущего лог запуска. */
    public static final String STARTUP_APPENDER_NAME = "STARTUP";

    /** Фильтр сообщений методов сервиса; включается после запуска сервера. */
    public static final FilteredLogConfig FILTERED_LOG_CONFIG = new FilteredLogConfig();

    private LoggerSetupHelper() {
    }

    /** Закрывает лог запуска. */
    public static void disableStartupLogging() {
        Logger root = Logger.getRootLogger();
        Appender appender = root.getAppender(STARTUP_APPENDER_NAME);
        if (appender != null) {
            // The appender is removed before it is closed, so no further event reaches a closed
            // appender.
            root.removeAppender(appender);
            appender.close();
        }
    }

    /** Отключает вывод корневого логгера в консоль. */
    public static void disableConsoleLogging(@NotNull String reason) {
        Logger root = Logger.getRootLogger();
        // This iterates a copy, so removeAppender does not change the enumeration being walked.
        for (Appender appender : getAppenders(root)) {
            if (appender instanceof ConsoleAppender) {
                // This is logged before removal, so the notice still reaches the console.
                LOG.info.format("Console logging is disabled (%s)", reason);
                root.removeAppender(appender);
            }
        }
    }

    /** Включает фильтрацию сообщений на всех appender-ах корневого логгера (повторный вызов ничего не меняет). */
    public static void enableFilteredLogging() {
        // Only appenders attached at call time get the filter; appenders added later do not.
        for (Appender appender : getAppenders(Logger.getRootLogger())) {
            // The identity check keeps the shared filter from being linked into a chain twice.
            if (!hasFilter(appender, FILTERED_LOG_CONFIG)) {
                appender.addFilter(FILTERED_LOG_CONFIG);
            }
        }
    }

    private static boolean hasFilter(Appender appender, Filter filter) {
        // The chain is walked by identity, not by equals.
        for (Filter f = appender.getFilter(); f != null; f = f.getNext()) {
            if (f == filter) {
                return true;
            }
        }
        return false;
    }

    private static List<Appender> getAppenders(Logger logger) {
        List<Appender> appenders = new ArrayList<>();
        for (Object appender : Collections.list(logger.getAllAppenders())) {
            appenders.add((Appender) appender);
        }
        return appenders;
    }

    /**
     * Фильтр log4j: отбрасывает сообщения, записанные при выполнении перечисленных методов сервиса
     * (по значению {@link MdcUtils#SERVICE_METHOD_NAME}).
     */
    public static final class FilteredLogConfig extends Filter {
        /**
         * A concurrent set is used because decide runs on logging threads while the list may be
         * replaced.
         */
        private final Set<String> filteredOutMethodNames = ConcurrentHashMap.newKeySet();

        @NotNull
        public Set<String> getFilteredOutMethodNames() {
            return Collections.unmodifiableSet(filteredOutMethodNames);
        }

        /** Методы через запятую, например "StoreService.getBalances, EventsService.getEvents". */
        public void setFilteredOutMethodNames(@NotNull String methodNames) {
            // Between clear and the adds, decide sees an empty or partial set; an empty or blank
            // argument leaves the set empty.
            filteredOutMethodNames.clear();
            // For example, " a , ,b" yields "a" and "b".
            Arrays.stream(methodNames.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(filteredOutMethodNames::add);
        }

        @Override
        public int decide(LoggingEvent event) {
            Object methodName = event.getMDC(MdcUtils.SERVICE_METHOD_NAME);
            // DENY drops the event, and NEUTRAL leaves the decision to later filters; events with
            // no method name in MDC are never dropped.
            return methodName != null && filteredOutMethodNames.contains(methodName.toString()) ? DENY : NEUTRAL;
        }
    }
}
