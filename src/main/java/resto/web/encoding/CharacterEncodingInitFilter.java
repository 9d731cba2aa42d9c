/*
 * Servlet filter, run once per request, that sets the request character encoding to UTF-8 when the
 * container left it unset, then passes the request on. CharacterEncodingWrapperFilter throws on a
 * null encoding, so this filter must come earlier in the chain.
 */
package resto.web.encoding;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class CharacterEncodingInitFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        // Если на уровне сервлет-контейнера не задан CharacterEncoding запроса,
        // то установить
        if (null == request.getCharacterEncoding()) {
            // This must happen before any parameter is read, because the servlet API applies the
            // encoding when parameters are first parsed.
            request.setCharacterEncoding("UTF-8");
        }

        // Продолжить выполнение цепочки фильтров
        filterChain.doFilter(request, response);
    }

}
