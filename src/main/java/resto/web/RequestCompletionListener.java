package resto.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Пишет в журнал завершение обработанного запроса.
 */
public interface RequestCompletionListener {

    /**
     * Gets the request whose handling has finished.
     */
    void logCompletion(@NotNull HttpServletRequest request);
}
