/*
 * Each constant has its own logger and a short code. logStart writes at debug level; logCompletion
 * writes at info, or at warn with the throwable when an error is given.
 */
package resto.utils.log4j;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

/**
 * Журнал доступа по видам запросов; у каждого вида свой логгер "resto.access.&lt;вид&gt;".
 */
public enum AccessLogger {
    JSP("JSP"),
    API("API"),
    /**
     * The logger name comes from the constant name, not from the code: this one logs to
     * "resto.access.service_method_caller" while its code is "RPC".
     */
    SERVICE_METHOD_CALLER("RPC");

    /**
     * name() already works in this initializer, because the Enum constructor sets it before the
     * fields are initialized.
     */
    private final RestoLogger log = RestoLogger.getLogger("resto.access." + name().toLowerCase());
    /** Краткий код вида запроса для дампа активности. */
    private final String threadDumpLogCode;

    AccessLogger(String threadDumpLogCode) {
        this.threadDumpLogCode = threadDumpLogCode;
    }

    public String getThreadDumpLogCode() {
        return threadDumpLogCode;
    }

    /** Начало обработки запроса. */
    public void logStart(String url, String requestName, String arguments, @Nullable Date opDate) {
        log.debug.format("START %s %s %s (operation date %s)", requestName, arguments, url,
                DateUtils.format(DateUtils.TIMESTAMP_FORMAT, opDate));
    }

    /** Завершение обработки запроса: код ответа, ошибка, время и статистика вызова. */
    public void logCompletion(@Nullable Integer statusCode, @Nullable Throwable error, String url, String requestName,
                              String arguments, @Nullable Date beginDate, double timeMillis, @Nullable Object statistics) {
        // A null status prints as "null" and a null statistics object as an empty string; the time
        // uses the default locale, e.g. 3.5 gives "time=3.50ms" where the decimal separator is a
        // dot.
        String message = String.format("END %s %s %s status=%s begin=%s time=%.2fms %s", requestName, arguments, url, statusCode,
                DateUtils.format(DateUtils.TIMESTAMP_FORMAT, beginDate), timeMillis, statistics == null ? "" : statistics);
        if (error == null) {
            log.info(message);
        } else {
            log.warn(message, error);
        }
    }
}
