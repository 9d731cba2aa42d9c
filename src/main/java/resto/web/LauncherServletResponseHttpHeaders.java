package resto.web;

import org.jetbrains.annotations.NotNull;

/**
 * HTTP-заголовки ответа {@link LauncherServlet}.
 */
public enum LauncherServletResponseHttpHeaders {
    /** Причина отказа в авторизации ({@link LauncherServletAuthFailureReasonCode}). */
    AUTH_FAILURE_REASON_CODE("X-Resto-AuthFailureReasonCode");

    @NotNull
    private final String name;

    LauncherServletResponseHttpHeaders(@NotNull String name) {
        this.name = name;
    }

    /**
     * The header name as sent in the response, not the constant's own name().
     */
    @NotNull
    public String getName() {
        return name;
    }
}
