/*
 * Records each request's preferred locale in the localization helper before the rest of the filter
 * chain runs, so later code sees it.
 */
package resto.web;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class JspLocalizationFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException
    {
        // Falls back to the server's default locale when the client sends no Accept-Language
        // header.
        Locale locale = request.getLocale();
        LocalizationHelper.setLocale(locale);

        filterChain.doFilter(request, response);
    }

}
