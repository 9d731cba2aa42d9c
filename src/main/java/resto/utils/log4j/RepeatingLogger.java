package resto.utils.log4j;

import org.jetbrains.annotations.NotNull;

/**
 * Ограничитель однотипных сообщений: пропускает первые limit сообщений, остальные только считает,
 * а при закрытии сообщает, сколько было пропущено.
 * Используется как {@code LOG.error.format(rl, "...", args)}.
 */
public class RepeatingLogger implements AutoCloseable {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final int limit;
    @NotNull
    private final String key;
    private int count;

    public RepeatingLogger(int limit, @NotNull String key) {
        this.limit = limit;
        this.key = key;
    }

    /** Учитывает очередное сообщение; true, если его нужно вывести. */
    boolean register() {
        // Every call increments count, even past the limit, so close can report how many were
        // dropped. A limit of zero or less lets no message through.
        return ++count <= limit;
    }

    @Override
    public void close() {
        if (count > limit) {
            LOG.warn.format("%d more similar messages suppressed (%s, limit %d)", count - limit, key, limit);
        }
    }
}
