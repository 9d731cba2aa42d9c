/*
 * Static helpers for diagnostic JSP pages: formatParameters turns a request parameter map into one
 * line, and logInfo writes a message to a logger and also to the page when a writer is given.
 */
package resto.web;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.jsp.JspWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Вспомогательные методы для служебных JSP-страниц.
 */
public final class JspHelper {

    private JspHelper() {
    }

    /**
     * Параметры запроса строкой вида {@code a=1, b=[x, y]}.
     */
    @NotNull
    public static String formatParameters(@NotNull Map<String, String[]> parameters) {
        // A one-element value prints bare and any other length prints via Arrays.toString, so
        // a=[1], b=[x,y] becomes "a=1, b=[x, y]"; entry order follows the map's iteration.
        return parameters.entrySet().stream()
                .map(e -> e.getKey() + "=" + (e.getValue().length == 1 ? e.getValue()[0] : Arrays.toString(e.getValue())))
                .collect(Collectors.joining(", "));
    }

    /**
     * Пишет сообщение в журнал и, если задан out, на страницу.
     */
    public static void logInfo(@NotNull RestoLogger log, @Nullable JspWriter out, @NotNull String message) {
        // The log is written first, so the message is logged even if writing to the page fails.
        log.info(message);
        if (out != null) {
            try {
                out.println(message);
                // Flushing sends each line to the client at once instead of waiting for the page
                // buffer.
                out.flush();
            } catch (IOException e) {
                // IOException from the page writer is passed to RestoException.rethrow and its
                // result is thrown.
                throw RestoException.rethrow(e);
            }
        }
    }
}
