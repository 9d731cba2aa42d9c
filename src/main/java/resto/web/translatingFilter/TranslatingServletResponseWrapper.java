/*
 * Byte output and character output both feed the same CompositeFilteredOutputStream, and so the
 * same TagTranslatingFilter, whose partial-tag state carries across both. The writer is created
 * once and cached, and flushBuffer drains it before the wrapped response flushes.
 */
package resto.web.translatingFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.mock.web.DelegatingServletOutputStream;

import resto.utils.io.CompositeFilteredOutputStream;

/**
 * Routes everything written through getOutputStream or getWriter into a TagTranslatingFilter, so
 * tags in the response body are translated.
 */
public class TranslatingServletResponseWrapper extends HttpServletResponseWrapper {

    private final CompositeFilteredOutputStream compositeFilteredOutputStream;

    private PrintWriter writer;

    public TranslatingServletResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        TagTranslatingFilter tagTranslatingFilter = new TagTranslatingFilter();
        // super.getOutputStream is required because this class's override would wrap the field
        // before it is assigned.
        compositeFilteredOutputStream = new CompositeFilteredOutputStream(super.getOutputStream(), tagTranslatingFilter);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        final OutputStream out = compositeFilteredOutputStream;
        return new DelegatingServletOutputStream(out);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The character encoding is read only once, when the writer is first requested.
            writer = new PrintWriter(new OutputStreamWriter(compositeFilteredOutputStream, getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            // Characters still held by the writer would otherwise miss the flush.
            writer.flush();
        }
        super.flushBuffer();
    }
}
