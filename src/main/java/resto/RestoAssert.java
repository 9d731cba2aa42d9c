/*
 * Holds checks of internal invariants that throw RestoException when a check fails.
 */
package resto;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Проверки внутренних инвариантов.
 */
public final class RestoAssert {

    private RestoAssert() {
    }

    /** Бросает исключение, если в коллекции есть повторяющиеся элементы. */
    public static void assertNoDuplicates(@NotNull Collection<?> items) {
        // Duplicates are judged by each item's equals and hashCode, and the first repeat stops the
        // scan. The message lists the whole collection. An empty collection passes.
        Set<Object> seen = new HashSet<>();
        for (Object item : items) {
            if (!seen.add(item)) {
                throw RestoException.format("Duplicate item %s in %s", item, items);
            }
        }
    }
}
