package resto.utils.io;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * PrintWriter в строку; toString возвращает написанное.
 */
public class StringPrintWriter extends PrintWriter {

    public StringPrintWriter() {
        super(new StringWriter());
    }

    /**
     * String.format без зависимости от локали (десятичный разделитель - точка).
     */
    @NotNull
    public static String sprintf(@NotNull String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    @Override
    public String toString() {
        flush();
        return out.toString();
    }
}
