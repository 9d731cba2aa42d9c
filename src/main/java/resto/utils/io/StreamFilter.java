package resto.utils.io;

import org.jetbrains.annotations.NotNull;

/**
 * Фильтр потока байтов: преобразует очередную порцию данных (может накапливать данные между порциями).
 */
public interface StreamFilter {

    /**
     * @return байты, которые нужно передать дальше вместо buffer[offset, offset + length)
     */
    @NotNull
    byte[] filter(@NotNull byte[] buffer, int offset, int length);
}
