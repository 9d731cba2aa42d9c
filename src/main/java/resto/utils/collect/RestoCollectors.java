/*
 * Builds a stream Collector that keeps one element per comparator-equal class in first-appearance
 * order. Each accumulator holds the kept elements in a list and, in a TreeMap ordered by the
 * comparator, each one's list index; the finisher copies the list into the caller's collection.
 */
package resto.utils.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.jetbrains.annotations.NotNull;

/**
 * Дополнительные коллекторы для stream.
 */
public final class RestoCollectors {

    private RestoCollectors() {
    }

    /**
     * Собрать в коллекцию элементы, уникальные по comparator, сохраняя порядок первого появления.
     *
     * @param keepFirst из совпадающих оставить первый; иначе последний встреченный занимает место первого
     */
    @NotNull
    public static <T, C extends Collection<T>> Collector<T, ?, C> toCollectionOfUnique(
            @NotNull Supplier<C> collectionFactory, @NotNull Comparator<? super T> comparator, boolean keepFirst) {
        return Collector.<T, UniqueAccumulator<T>, C>of(
                () -> new UniqueAccumulator<>(comparator, keepFirst),
                UniqueAccumulator::add,
                (left, right) -> {
                    // Replays the right part's kept elements into the left, so duplicates across
                    // parts follow the same keepFirst rule and right's elements come after left's.
                    right.elements.forEach(left::add);
                    return left;
                },
                acc -> {
                    final C result = collectionFactory.get();
                    result.addAll(acc.elements);
                    return result;
                });
    }

    private static class UniqueAccumulator<T> {
        private final List<T> elements = new ArrayList<>();
        private final TreeMap<T, Integer> positions;
        private final boolean keepFirst;

        UniqueAccumulator(Comparator<? super T> comparator, boolean keepFirst) {
            this.positions = new TreeMap<>(comparator);
            this.keepFirst = keepFirst;
        }

        void add(T element) {
            final Integer position = positions.get(element);
            if (position == null) {
                positions.put(element, elements.size());
                elements.add(element);
            } else if (!keepFirst) {
                // With keepFirst false the later element overwrites the first one's slot, e.g. a1,
                // b, a2 give [a2, b]; the TreeMap key stays a1, which is equal by the comparator.
                elements.set(position, element);
            }
        }
    }
}
