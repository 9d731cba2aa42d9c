/*
 * Passes each written block through the filters in turn and writes the last filter's output to the
 * wrapped stream in one call; write(int) takes the same path.
 */
package resto.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Выходной поток, пропускающий записываемые данные через цепочку фильтров.
 */
public class CompositeFilteredOutputStream extends FilterOutputStream {

    @NotNull
    private final StreamFilter[] filters;

    public CompositeFilteredOutputStream(@NotNull OutputStream out, @NotNull StreamFilter... filters) {
        super(out);
        this.filters = filters;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        byte[] data = b;
        int offset = off;
        int length = len;
        for (StreamFilter filter : filters) {
            data = filter.filter(data, offset, length);
            // Each filter returns a new array, so after the first one the range becomes the whole
            // output; with no filters the caller's range is written unchanged.
            offset = 0;
            length = data.length;
        }
        out.write(data, offset, length);
    }
}
