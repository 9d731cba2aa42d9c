/*
 * Keeps elements in a two-level tree: an outer map from sort key to an inner map from id to
 * element, each ordered by its supplied comparator. Adding and removing both recompute the key and
 * id through the same functions, so an element must still give the key and id it had when added or
 * remove will miss it. The element count lives in a separate field and changes only when an inner
 * map really gains or loses an entry. Reads copy elements into new collections in key-then-id
 * order.
 */
package resto.index;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * {@link KeyedSortedSet} на деревьях: элементы упорядочены по ключу сортировки {@code K}, а при
 * равных ключах — по идентификатору {@code I}.
 */
public class TreeKeyedSortedSet<E, I, K> implements KeyedSortedSet<E, K> {

    private final Function<? super E, ? extends I> idFunction;
    private final Comparator<? super I> idComparator;
    private final Function<? super E, ? extends K> keyFunction;
    private final Comparator<? super K> keyComparator;
    /**
     * The outer map never keeps an empty inner map, since remove drops a key with its last
     * element, which lets first() test only the outer map.
     */
    private final NavigableMap<K, NavigableMap<I, E>> data;
    private int size;

    public TreeKeyedSortedSet(@NotNull Function<? super E, ? extends I> idFunction,
                              @NotNull Comparator<? super I> idComparator,
                              @NotNull Function<? super E, ? extends K> keyFunction,
                              @NotNull Comparator<? super K> keyComparator) {
        this.idFunction = idFunction;
        this.idComparator = idComparator;
        this.keyFunction = keyFunction;
        this.keyComparator = keyComparator;
        this.data = new TreeMap<>(keyComparator);
    }

    /**
     * Порядок элементов набора: по ключу сортировки, затем по идентификатору.
     */
    @NotNull
    public Comparator<E> getDataComparator() {
        return (e1, e2) -> {
            // Example: an element with key 1 comes before one with key 2, and two elements with
            // key 1 and ids 9 and 4 come out as id 4 then id 9.
            int c = keyComparator.compare(keyFunction.apply(e1), keyFunction.apply(e2));
            return c != 0 ? c : idComparator.compare(idFunction.apply(e1), idFunction.apply(e2));
        };
    }

    @Override
    public boolean add(E element) {
        final NavigableMap<I, E> byId = data.computeIfAbsent(keyFunction.apply(element), k -> new TreeMap<>(idComparator));
        // An element with the same key and id as a stored one replaces it in the inner map, but
        // the call returns false and the count stays unchanged.
        final boolean added = byId.put(idFunction.apply(element), element) == null;
        if (added) {
            size++;
        }
        return added;
    }

    @Override
    public boolean remove(E element) {
        final K key = keyFunction.apply(element);
        final NavigableMap<I, E> byId = data.get(key);
        // A missing key or id returns false without touching the count.
        if (byId == null || byId.remove(idFunction.apply(element)) == null) {
            return false;
        }
        if (byId.isEmpty()) {
            data.remove(key);
        }
        size--;
        return true;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public E first() {
        if (data.isEmpty()) {
            throw new NoSuchElementException();
        }
        // The first key's inner map starts with its lowest id, so the result has the smallest key
        // and, among ties, the smallest id.
        return data.firstEntry().getValue().firstEntry().getValue();
    }

    @NotNull
    @Override
    public List<E> getElements() {
        // The tracked count is used as capacity because it equals the number of stored elements.
        final List<E> result = new ArrayList<>(size);
        for (NavigableMap<I, E> byId : data.values()) {
            result.addAll(byId.values());
        }
        return result;
    }

    @NotNull
    @Override
    public SortedSet<E> searchRange(@NotNull IntervalCriteria<K> criteria) {
        // The result set uses the same key-then-id order, so its iteration matches getElements for
        // the chosen keys.
        final SortedSet<E> result = new TreeSet<>(getDataComparator());
        for (NavigableMap<I, E> byId : subMap(criteria).values()) {
            result.addAll(byId.values());
        }
        return result;
    }

    private NavigableMap<K, NavigableMap<I, E>> subMap(IntervalCriteria<K> criteria) {
        final K from = criteria.getFrom();
        final K to = criteria.getTo();
        // The empty marker is checked first because its stored bounds can look like a valid or
        // unbounded range.
        if (criteria.isNothing()) {
            return new TreeMap<>(keyComparator);
        }
        if (from != null && to != null) {
            // пустой интервал: границы в обратном порядке
            if (keyComparator.compare(from, to) > 0) {
                return new TreeMap<>(keyComparator);
            }
            // The reversed-bounds check above keeps TreeMap.subMap from throwing
            // IllegalArgumentException; equal bounds with strictness, such as [5, 5), give an
            // empty view.
            return data.subMap(from, !criteria.isStrictFrom(), to, !criteria.isStrictTo());
        }
        if (from != null) {
            // Inclusiveness is the negation of strictness, so greaterThan(5) becomes tailMap(5,
            // false).
            return data.tailMap(from, !criteria.isStrictFrom());
        }
        if (to != null) {
            return data.headMap(to, !criteria.isStrictTo());
        }
        // With neither bound the live outer map is returned, and searchRange copies from it.
        return data;
    }

    @Override
    public String toString() {
        return getElements().toString();
    }
}
