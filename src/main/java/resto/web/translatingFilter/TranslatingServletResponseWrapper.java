package resto.web.translatingFilter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.mock.web.DelegatingServletOutputStream;

import resto.utils.io.CompositeFilteredOutputStream;

/**
 * Routes everything written through getOutputStream into a TagTranslatingFilter, so tags in the
 * response body are translated.
 */
public class TranslatingServletResponseWrapper extends HttpServletResponseWrapper {

    private final CompositeFilteredOutputStream compositeFilteredOutputStream;

    public TranslatingServletResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        TagTranslatingFilter tagTranslatingFilter = new TagTranslatingFilter();
        // Built once over the real stream, so every call to getOutputStream shares one filter and
        // its parse state for a tag split across writes.
        compositeFilteredOutputStream = new CompositeFilteredOutputStream(super.getOutputStream(), tagTranslatingFilter);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        final OutputStream out = compositeFilteredOutputStream;
        return new DelegatingServletOutputStream(out);
    }
}
