package resto.utils.log4j;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Логирование начала потоков данных (запросов и ответов) без их потери для дальнейшего чтения.
 */
public final class LoggingUtils {
    /** Сколько байт потока выводится в лог. */
    private static final int LOG_LIMIT = 10 * 1024;

    private LoggingUtils() {
    }

    /**
     * Читает до limit байт и возвращает их обратно в поток, чтобы их можно было прочитать ещё раз.
     *
     * @return прочитанное как текст UTF-8
     */
    @NotNull
    public static String limitedInputStreamRead(@NotNull PushbackInputStream stream, int limit) throws IOException {
        // The stream's pushback buffer must hold at least limit bytes, or unread throws.
        byte[] buffer = new byte[limit];
        int length = 0;
        int read;
        // Reading stops at limit, at end of stream, or on a zero-length read.
        while (length < limit && (read = stream.read(buffer, length, limit - length)) > 0) {
            length += read;
        }
        // The bytes are unread in one call so they come back in their original order.
        stream.unread(buffer, 0, length);
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Оборачивает поток: прочитанные первые байты (не более 10 КБ) выводятся в лог по достижении конца
     * или при закрытии потока по шаблону {@link MessageFormat} с одним параметром {0}.
     */
    @NotNull
    public static InputStream limitedLog(@NotNull RestoLogger log, @NotNull Level level, @NotNull String messageFormat,
                                         @NotNull InputStream stream) {
        // This buffer is shared by all reads of the wrapper and holds at most LOG_LIMIT bytes.
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        return new FilterInputStream(stream) {
            private boolean logDone;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b < 0) {
                    logOnce();
                } else if (logged.size() < LOG_LIMIT) {
                    logged.write(b);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int read = super.read(b, off, len);
                if (read < 0) {
                    logOnce();
                } else {
                    // Once LOG_LIMIT is reached the count is 0; for example, with 10,000 bytes
                    // kept and 500 read, 240 are added.
                    logged.write(b, off, Math.min(read, LOG_LIMIT - logged.size()));
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                // Closing without reaching the end still logs what was read so far.
                super.close();
                logOnce();
            }

            private void logOnce() {
                // End of stream and close can both happen, but only the first of them logs.
                if (!logDone) {
                    logDone = true;
                    // Single quotes in messageFormat are MessageFormat escapes, and the cut at
                    // LOG_LIMIT may split a UTF-8 character.
                    log.log(level, MessageFormat.format(messageFormat, new String(logged.toByteArray(), StandardCharsets.UTF_8)));
                }
            }
        };
    }
}
