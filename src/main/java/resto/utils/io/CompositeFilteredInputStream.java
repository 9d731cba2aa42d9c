/*
 * Reads the wrapped stream in chunks of up to 8192 bytes, passes each chunk through the filters in
 * the given order, and serves the result from a pending buffer until it is used up. read() and
 * skip() both go through read(byte[], int, int), so all reading shares one buffer and position.
 */
package resto.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Входной поток, пропускающий читаемые данные через цепочку фильтров.
 */
public class CompositeFilteredInputStream extends FilterInputStream {

    private static final int CHUNK_SIZE = 8192;

    @NotNull
    private final StreamFilter[] filters;
    @NotNull
    private byte[] pending = new byte[0];
    private int pendingPosition;

    public CompositeFilteredInputStream(@NotNull InputStream in, @NotNull StreamFilter... filters) {
        super(in);
        this.filters = filters;
    }

    @Override
    public int read() throws IOException {
        final byte[] one = new byte[1];
        final int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // The loop repeats while the buffer is used up, so a chunk that the filters reduce to an
        // empty array leads to another read of the wrapped stream rather than a return of 0 for a
        // non-zero len.
        while (pendingPosition >= pending.length) {
            final byte[] chunk = new byte[CHUNK_SIZE];
            final int count = in.read(chunk, 0, chunk.length);
            if (count < 0) {
                return -1;
            }
            byte[] data = chunk;
            int length = count;
            // Each filter gets the previous filter's output from offset 0.
            for (StreamFilter filter : filters) {
                data = filter.filter(data, 0, length);
                length = data.length;
            }
            pending = data;
            pendingPosition = 0;
        }
        // Example: with 100 pending bytes at position 90 and len 50, 10 bytes are copied and 10 is
        // returned; the next call reads a new chunk.
        final int count = Math.min(len, pending.length - pendingPosition);
        System.arraycopy(pending, pendingPosition, b, off, count);
        pendingPosition += count;
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        final byte[] buffer = new byte[CHUNK_SIZE];
        while (skipped < n) {
            // Skipping reads and discards through read, so filtered bytes are counted, not raw
            // ones. For n = 20000 it reads up to 8192, 8192 and then 3616 bytes, and it stops
            // early at end of stream.
            final int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (count < 0) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // Counts only filtered bytes still in the buffer, so it is 0 before the first read even if
        // the wrapped stream has data.
        return pending.length - pendingPosition;
    }

    @Override
    public boolean markSupported() {
        // The wrapped stream's mark would not cover the pending buffer.
        return false;
    }
}
