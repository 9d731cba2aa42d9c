package resto.utils.io;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Фильтр, обрабатывающий поток по одному байту.
 */
public abstract class ByteByByteFilter implements StreamFilter {

    /** Пустой результат: байт задержан фильтром. */
    protected static final byte[] EMPTY = new byte[0];

    /** Буфер для результата из одного байта; его содержимое используется сразу после возврата. */
    protected final byte[] oneByte = new byte[1];

    /**
     * @return байты для передачи дальше вместо b (можно вернуть {@link #EMPTY} или {@link #oneByte})
     */
    protected abstract byte[] filterByte(byte b);

    @NotNull
    @Override
    public byte[] filter(@NotNull byte[] buffer, int offset, int length) {
        // The capacity is only a starting size; the stream grows if filterByte returns more than
        // one byte.
        final ByteArrayOutputStream result = new ByteArrayOutputStream(length);
        for (int i = offset; i < offset + length; i++) {
            final byte[] filtered = filterByte(buffer[i]);
            // The returned array, possibly the shared oneByte, is copied here before the next
            // filterByte call can overwrite it.
            result.write(filtered, 0, filtered.length);
        }
        return result.toByteArray();
    }
}
