/*
 * Static helpers over Java and Guava collections: null-tolerant sizes and first/last lookups,
 * duplicate and type filtering, order-independent hashing, reverse and grouping iterators,
 * dependency ordering and short string forms. The methods keep no state between calls; the only
 * shared value is the size threshold read by optimizeForContains. getSortedByDependency passes its
 * working sets down through the recursive visitDependencies, which fills the result list in
 * post-order.
 */
package resto.utils.collect;

import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

/**
 * Утилиты для коллекций.
 */
public final class CollectionsUtil {

    /** С какого размера коллекцию выгодно превращать в HashSet для проверок contains. */
    private static final int OPTIMIZE_FOR_CONTAINS_THRESHOLD = 8;

    private CollectionsUtil() {
    }

    /**
     * @return суммарный размер коллекций, null считается пустой
     */
    public static int tryGetSize(@Nullable Collection<?>... collections) {
        // Null entries count as zero, e.g. a list of 2, null and a set of 3 give 5; the sum is an
        // int and wraps past Integer.MAX_VALUE.
        int size = 0;
        for (Collection<?> collection : collections) {
            size += collection == null ? 0 : collection.size();
        }
        return size;
    }

    /**
     * @return размер отображения, 0 для null
     */
    public static int tryGetSize(@Nullable Map<?, ?> map) {
        return map == null ? 0 : map.size();
    }

    /**
     * @return первое не-null значение или null, если все null
     */
    @SafeVarargs
    @Nullable
    public static <T> T firstNotNull(T... values) {
        // Scans in argument order, so the earliest non-null wins; an empty argument list gives
        // null.
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return первый не-null элемент коллекции или null
     */
    @Nullable
    public static <T> T firstNotNull(@NotNull Iterable<? extends T> values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return первое не-null значение; если все null - исключение
     */
    @SafeVarargs
    @NotNull
    public static <T> T firstNotNullStrict(T... values) {
        // Delegates to the varargs firstNotNull and turns its null result into the exception built
        // by Exceptions.illegalArgument, so callers never receive null.
        final T result = firstNotNull(values);
        if (result == null) {
            throw Exceptions.illegalArgument("All values are null");
        }
        return result;
    }

    /**
     * Коллекция с быстрым contains: большие коллекции (кроме множеств) копируются в HashSet.
     */
    @NotNull
    public static <T> Collection<T> optimizeForContains(@NotNull Collection<T> collection) {
        // Sets are returned unchanged, and so are collections under 8 elements. A larger non-set
        // is copied into a new HashSet, so later changes to the source are not seen and duplicates
        // collapse.
        if (collection instanceof Set || collection.size() < OPTIMIZE_FOR_CONTAINS_THRESHOLD) {
            return collection;
        }
        return new HashSet<>(collection);
    }

    /**
     * @return первый элемент; для пустой коллекции - NoSuchElementException
     */
    public static <T> T firstOf(@NotNull Iterable<T> iterable) {
        return iterable.iterator().next();
    }

    /**
     * Returns null for a null iterable, for an empty one and when the first element is itself
     * null, so callers cannot tell these cases apart.
     */
    @Nullable
    public static <T> T firstOrNull(@Nullable Iterable<T> iterable) {
        return iterable == null ? null : Iterables.getFirst(iterable, null);
    }

    /**
     * @return последний элемент; для пустой коллекции - NoSuchElementException
     */
    public static <T> T lastOf(@NotNull Iterable<T> iterable) {
        // Guava reads a List's last element by index; other iterables are walked to the end.
        return Iterables.getLast(iterable);
    }

    /**
     * As with firstOrNull, null stands for a null or empty iterable as well as for a null last
     * element.
     */
    @Nullable
    public static <T> T lastOrNull(@Nullable Iterable<T> iterable) {
        return iterable == null ? null : Iterables.getLast(iterable, null);
    }

    /**
     * @return элементы без повторов (по equals) в порядке первого появления
     */
    @NotNull
    public static <T> List<T> filterDuplicates(@NotNull Iterable<T> iterable) {
        // The LinkedHashSet keeps the first occurrence of each equal element in encounter order,
        // e.g. [b, a, b, c, a] gives [b, a, c]; the result is a new mutable ArrayList.
        return new ArrayList<>(new LinkedHashSet<>(Lists.newArrayList(iterable)));
    }

    /**
     * Stops at the first element of elements found in collection; an empty elements gives false.
     * Each probe costs whatever collection.contains costs.
     */
    public static boolean containsAny(@NotNull Collection<?> collection, @NotNull Collection<?> elements) {
        for (Object element : elements) {
            if (collection.contains(element)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAll(@NotNull Collection<?> collection, @NotNull Collection<?> elements) {
        return collection.containsAll(elements);
    }

    /**
     * Содержит ли collection все elements, сравнивая comparator'ом.
     */
    public static <T> boolean containsAll(@NotNull Collection<? extends T> collection, @NotNull Collection<? extends T> elements,
                                          @NotNull Comparator<? super T> comparator) {
        // For each wanted element the whole collection is scanned with the comparator, so the cost
        // is the product of both sizes; an empty elements gives true, and the first element with
        // no comparator-equal match gives false.
        for (T element : elements) {
            if (collection.stream().noneMatch(item -> comparator.compare(item, element) == 0)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    public static <T> Set<T> singletonOrEmptySet(@Nullable T element) {
        // Both results are immutable JDK sets, so callers must copy before adding.
        return element == null ? Collections.emptySet() : Collections.singleton(element);
    }

    @Nullable
    public static <T> Set<T> toSet(@Nullable Collection<T> collection) {
        // Null comes back as null and a Set as the same instance, so changes through the result
        // reach the caller's set; any other collection is copied into a new HashSet, dropping
        // duplicates.
        if (collection == null || collection instanceof Set) {
            return (Set<T>) collection;
        }
        return new HashSet<>(collection);
    }

    /**
     * @return хэш-код, не зависящий от порядка элементов
     */
    public static int getOrderIndependentHashCode(@Nullable Collection<?> collection) {
        // Sums element hash codes, so order does not matter: [a, b] and [b, a] give the same
        // value. Null elements add 0 through Objects.hashCode, a null collection gives 0, and the
        // int sum wraps on overflow.
        int result = 0;
        if (collection != null) {
            for (Object element : collection) {
                result += Objects.hashCode(element);
            }
        }
        return result;
    }

    /**
     * @return элементы коллекции, являющиеся экземплярами cls
     */
    @NotNull
    public static <T> List<T> filterElementsOfType(@NotNull Class<T> cls, @NotNull Collection<?> collection) {
        // isInstance is false for null, so null elements are dropped; matches keep their order and
        // are cast through cls, which types the list without an unchecked cast.
        final List<T> result = new ArrayList<>();
        for (Object element : collection) {
            if (cls.isInstance(element)) {
                result.add(cls.cast(element));
            }
        }
        return result;
    }

    /**
     * @return итератор по коллекции от последнего элемента к первому
     */
    @NotNull
    public static <T> Iterator<T> descendingIterator(@NotNull Collection<T> collection) {
        // Navigable sets and deques supply their own descending iterators, backed by the
        // collection.
        if (collection instanceof NavigableSet) {
            return ((NavigableSet<T>) collection).descendingIterator();
        }
        if (collection instanceof Deque) {
            return ((Deque<T>) collection).descendingIterator();
        }
        // A List is reversed as a Guava view without copying; any other collection is first copied
        // into an ArrayList, so the iterator does not see later changes to it.
        final List<T> list = collection instanceof List ? (List<T>) collection : new ArrayList<>(collection);
        return Lists.reverse(list).iterator();
    }

    /**
     * Разбивает итератор на группы подряд идущих элементов с равным ключом.
     */
    @NotNull
    public static <T> Iterator<List<T>> groupingIterator(@NotNull Iterator<T> iterator, @NotNull Function<? super T, ?> keyFunction) {
        // The PeekingIterator lets the loop read the next element's key without consuming it, so
        // the element that ends one group starts the next.
        final PeekingIterator<T> source = Iterators.peekingIterator(iterator);
        return new AbstractIterator<List<T>>() {
            @Override
            protected List<T> computeNext() {
                // Groups are built lazily, one per computeNext call, and are never empty; keys are
                // compared with Objects.equals and only neighbours group, so keys A, A, B, A give
                // [A, A], [B], [A].
                if (!source.hasNext()) {
                    return endOfData();
                }
                final List<T> group = new ArrayList<>();
                final T first = source.next();
                group.add(first);
                final Object key = keyFunction.apply(first);
                // The key function runs on the peeked element and again when that element starts
                // the next group, so one element may be keyed twice.
                while (source.hasNext() && Objects.equals(key, keyFunction.apply(source.peek()))) {
                    group.add(source.next());
                }
                return group;
            }
        };
    }

    /**
     * Склеивает итератор групп в итератор элементов.
     */
    @NotNull
    public static <T> Iterator<T> ungroupingIterator(@NotNull Iterator<? extends Iterable<? extends T>> groups) {
        // Each group's iterator is opened only after the previous one is exhausted, which flattens
        // groups lazily in order and undoes groupingIterator.
        return Iterators.concat(Iterators.transform(groups, Iterable::iterator));
    }

    /**
     * Упорядочивает элементы так, чтобы зависимости (dependencies: элемент -> от чего зависит) шли раньше зависимых.
     *
     * @param ignoreCycles при циклической зависимости не бросать исключение, а разрывать цикл
     */
    @NotNull
    public static <T> List<T> getSortedByDependency(@NotNull Collection<T> elements, @NotNull Multimap<T, T> dependencies,
                                                    boolean ignoreCycles) {
        // done holds fully visited elements, inProgress the current recursion path and wanted the
        // caller's elements; only wanted ones reach the result, while dependencies outside
        // elements are still visited to order through them.
        final List<T> result = new ArrayList<>(elements.size());
        final Set<T> done = new HashSet<>();
        final Set<T> inProgress = new HashSet<>();
        final Set<T> wanted = new HashSet<>(elements);
        for (T element : elements) {
            visitDependencies(element, dependencies, ignoreCycles, wanted, done, inProgress, result);
        }
        return result;
    }

    /**
     * Depth-first post-order: an element is appended only after all its dependencies. With
     * elements [A, B] and dependencies A to C and C to B, visiting A reaches C, then B, which is
     * added; C finishes but is not wanted; A is added, giving [B, A], and B is later skipped as
     * done.
     */
    private static <T> void visitDependencies(T element, Multimap<T, T> dependencies, boolean ignoreCycles, Set<T> wanted,
                                              Set<T> done, Set<T> inProgress, List<T> result) {
        if (done.contains(element)) {
            return;
        }
        // Reaching an element already on the current path means a cycle; with ignoreCycles that
        // edge is dropped, so the element is placed after the elements that led back to it.
        if (!inProgress.add(element)) {
            if (ignoreCycles) {
                return;
            }
            throw Exceptions.illegalArgument("Cyclic dependency found for %s", element);
        }
        for (T dependency : dependencies.get(element)) {
            visitDependencies(dependency, dependencies, ignoreCycles, wanted, done, inProgress, result);
        }
        // Leaving the path before marking done keeps inProgress equal to the current chain, so
        // only real back edges count as cycles.
        inProgress.remove(element);
        done.add(element);
        if (wanted.contains(element)) {
            result.add(element);
        }
    }

    /**
     * @return строка с не более чем maxCount элементами и числом остальных
     */
    @NotNull
    public static String abbreviate(int maxCount, @NotNull Collection<?> collection) {
        // Sizes up to maxCount print whole through the collection's toString; otherwise only the
        // first maxCount elements are printed, e.g. maxCount 2 over [a, b, c, d] gives "[a, b] ...
        // and 2 more". A negative maxCount reaches Iterables.limit, which rejects it.
        if (collection.size() <= maxCount) {
            return collection.toString();
        }
        return Iterables.toString(Iterables.limit(collection, maxCount)) + " ... and " + (collection.size() - maxCount) + " more";
    }
}
