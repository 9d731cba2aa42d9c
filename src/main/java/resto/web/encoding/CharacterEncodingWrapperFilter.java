package resto.web.encoding;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

import resto.RestoException;

/**
 * Фильтр, который подменяет объект запроса обёрткой,
 * корректирующей кодировку параметров запроса.<br>
 * Требует, чтобы кодировка запроса была задана ранее в цепочке фильтров,
 * например {@link CharacterEncodingInitFilter}.
 */
public class CharacterEncodingWrapperFilter extends OncePerRequestFilter {

    /**
     * Requires the request encoding to be set earlier in the chain. Everything downstream sees a
     * wrapper that returns recoded parameters.
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        // Проверка на явную не инициализацию CharacterEncoding
        if (null == request.getCharacterEncoding()) {
            // Fails every request instead of guessing an encoding when the init filter is missing
            // or placed after this one.
            throw RestoException.format(
                    "Inconsistent web configuration or filter chain: required " +
                            CharacterEncodingInitFilter.class.getName() + " " +
                            "at the start of the filter chain or another method " +
                            "for initialize request.setCharacterEncoding()");
        }

        // Сбросить режим сквозной передачи кодировки
        CharacterEncodingModeHelper.dropPassthoughCharacterEncodingMode(request);

        // The finally block clears the wrapper data tied to the request even when a later filter
        // or the servlet throws.
        try {
            // Продолжить выполнение цепочки фильтров, переопределив реализацию запроса чтобы возвращать перекодированные параметры
            filterChain.doFilter(CharacterEncodingModeHelper.createRequestWrapper(request), response);
        } finally {
            // Очистить данные
            CharacterEncodingModeHelper.cleanupRequestWrapper(request);
        }
    }

}
