/*
 * Collects printed text in an in-memory StringWriter; toString flushes before reading it.
 */
package resto.utils.io;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * PrintWriter в строку; toString возвращает написанное.
 */
public class StringPrintWriter extends PrintWriter {

    private final StringWriter buffer;

    public StringPrintWriter() {
        this(new StringWriter());
    }

    /**
     * Lets the public constructor pass a single StringWriter both to super and to the field that
     * toString reads.
     */
    private StringPrintWriter(StringWriter buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    /**
     * String.format без зависимости от локали (десятичный разделитель - точка).
     */
    @NotNull
    public static String sprintf(@NotNull String format, Object... args) {
        // With Locale.ROOT, "%.2f" of 1.5 always gives "1.50", whatever the default locale.
        return String.format(Locale.ROOT, format, args);
    }

    @Override
    public String toString() {
        flush();
        return buffer.toString();
    }
}
