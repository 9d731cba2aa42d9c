package resto.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Вспомогательные методы для HTTP-запросов.
 */
public final class ServletHelper {

    private ServletHelper() {
    }

    /**
     * Полный URL запроса вместе со строкой параметров, если она есть.
     */
    @NotNull
    public static String getFullUrl(@NotNull HttpServletRequest request) {
        // getRequestURL returns a new modifiable buffer without the query; '?' and the query are
        // added only when a query exists.
        final StringBuffer url = request.getRequestURL();
        final String queryString = request.getQueryString();
        if (queryString != null) {
            url.append('?').append(queryString);
        }
        return url.toString();
    }
}
