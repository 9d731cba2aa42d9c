/*
 * Gathers throwables in the order they are added and lets callers pull out those of one type;
 * close empties the list, so a try-with-resources block limits the collected errors to that block.
 */
package resto.frontnet.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects exceptions raised during request execution; they are cleared on close.
 */
public class FrontRequestExceptionContext implements AutoCloseable {

    private List<Throwable> exceptions = new ArrayList<>();

    /**
     * Package-private, so only code in this package can create a context.
     */
    FrontRequestExceptionContext() {
    }

    public void addException(Throwable error) {
        exceptions.add(error);
    }

    @SuppressWarnings("unchecked")
    public <T extends Throwable> Collection<T> getExceptionsByType(Class<T> exceptionType) {
        List<T> result = new ArrayList<>();
        for (Throwable t : exceptions) {
            // Subclasses match too: asking for RuntimeException also returns stored
            // IllegalStateException entries.
            if (exceptionType.isAssignableFrom(t.getClass())) {
                result.add((T) t);
            }
        }
        return result;
    }

    public void clearAllErrors() {
        this.exceptions.clear();
    }

    @Override
    public void close() {
        clearAllErrors();
    }
}
