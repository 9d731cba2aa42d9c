/*
 * Turns each log4j event into one line of JSON. A LinkedHashMap collects the fields in a fixed
 * order, Gson serializes it, and LINE_SEP ends the line. A process-wide flag, set through
 * setServerStarted, is written into every record.
 */
package resto.utils.log4j;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import resto.utils.DateUtils;

/**
 * Формат лога: одна строка JSON на сообщение (время, уровень, логгер, поток, контекст MDC, текст, стек).
 */
public class RestoJsonLayout extends Layout {
    private static final Gson GSON = new Gson();

    /**
     * Volatile, so a value set by one thread is seen by all logging threads without locking. It
     * stays false until setServerStarted is called.
     */
    private static volatile boolean serverStarted;

    public static void setServerStarted(boolean started) {
        serverStarted = started;
    }

    @Override
    public String format(LoggingEvent event) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("timestamp", DateUtils.DATETIME_ISO_FORMAT_TZ.format(event.getTimeStamp()));
        json.put("level", event.getLevel().toString());
        json.put("logger", event.getLoggerName());
        json.put("thread", event.getThreadName());
        json.put("serverStarted", serverStarted);
        // Each property key with a non-null MDC value becomes its own field. A key that matches a
        // fixed name written above replaces that field's value. A key named message is then
        // overwritten by the rendered message below.
        for (Object key : event.getProperties().keySet()) {
            Object value = event.getMDC(key.toString());
            if (value != null) {
                json.put(key.toString(), value.toString());
            }
        }
        json.put("message", event.getRenderedMessage());
        ThrowableInformation throwable = event.getThrowableInformation();
        if (throwable != null) {
            // The stack lines are joined into one string value. Gson escapes the separators inside
            // it, so the record stays on a single line.
            json.put("stacktrace", String.join(LINE_SEP, throwable.getThrowableStrRep()));
        }
        return GSON.toJson(json) + LINE_SEP;
    }

    /** Стек исключения выводится внутри JSON. */
    @Override
    public boolean ignoresThrowable() {
        // False tells appenders that the layout already prints the throwable, so they do not write
        // the stack again after the JSON line.
        return false;
    }

    @Override
    public void activateOptions() {
    }
}
