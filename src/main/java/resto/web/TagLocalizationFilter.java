/*
 * Passes each response through a translating wrapper, then writes the wrapped output to the real
 * response with an unset length and UTF-8 encoding.
 */
package resto.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

import resto.web.translatingFilter.TranslatingServletResponseWrapper;

/**
 * Фильтр, пропускающий ответ через {@link TranslatingServletResponseWrapper}
 * и сбрасывающий длину содержимого, так как после обработки она меняется.
 */
public class TagLocalizationFilter extends OncePerRequestFilter {

    /**
     * OncePerRequestFilter keeps the response from being wrapped a second time when the same
     * request is dispatched again.
     */
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        final TranslatingServletResponseWrapper wrapper = new TranslatingServletResponseWrapper(response);
        filterChain.doFilter(request, wrapper);

        // The length of -1 leaves the content length unset, and both settings are applied to the
        // real response before flushBuffer, the last step, sends the translated output.
        response.setContentLength(-1);
        response.setCharacterEncoding("UTF-8");
        wrapper.flushBuffer();
    }
}
