/*
 * Keeps a sorted set of elements for each hash key and answers lookups by one key, by a list of
 * keys and by sort-key range. Subclasses supply getHashKeys. add and remove place or drop an
 * element under each returned key that passes isIncluded; a per-key set is created on first use
 * and deleted once it is emptied. Keys are stored in data wrapped in Key, so equality and hashing
 * follow the IndexHashingStrategy rather than the key's own equals. Results from several keys are
 * merged in a TreeSet ordered by getDataComparator.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.log4j.RestoLogger;

/**
 * Основа индексов: по каждому ключу {@code H} хранится {@link KeyedSortedSet} элементов,
 * упорядоченных по ключу сортировки {@code K}, а при его равенстве — по идентификатору {@code I}.
 * Ключи сравниваются и хешируются через {@link IndexHashingStrategy}.
 */
public abstract class AbstractIndexedView<E, H, K, I> implements IndexedView<E, H, K> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String name;
    @NotNull
    protected final IndexHashingStrategy<? super H> indexHashingStrategy;
    @NotNull
    protected final Predicate<? super E> dataPredicate;
    @NotNull
    protected final Function<? super E, ? extends I> idFunction;
    @NotNull
    protected final Comparator<? super I> idComparator;
    @NotNull
    protected final Function<? super E, ? extends K> sortKeyFunction;
    @NotNull
    protected final Comparator<? super K> sortKeyComparator;
    /**
     * По каждому ключу ожидается не больше одного элемента; второй элемент отмечается в логе.
     */
    private final boolean uniqueKeys;

    /**
     * Only non-empty per-key sets stay here, because remove drops a set once its last element
     * leaves. The sizes reported by getKeySet and toString depend on this.
     */
    private final Map<Key, KeyedSortedSet<E, K>> data = new HashMap<>();

    /**
     * Компараторы идентификаторов и ключей сортировки принимаются без проверки типа: вызывающие
     * передают и «сырые» компараторы.
     */
    @SuppressWarnings("unchecked")
    protected AbstractIndexedView(@NotNull String name,
                                  @NotNull IndexHashingStrategy<? super H> indexHashingStrategy,
                                  @NotNull Predicate<? super E> dataPredicate,
                                  @NotNull Function<? super E, ? extends I> idFunction,
                                  @NotNull Comparator<?> idComparator,
                                  @NotNull Function<? super E, ? extends K> sortKeyFunction,
                                  @NotNull Comparator<?> sortKeyComparator,
                                  boolean uniqueKeys) {
        this.name = name;
        this.indexHashingStrategy = indexHashingStrategy;
        this.dataPredicate = dataPredicate;
        this.idFunction = idFunction;
        // These casts are unchecked: a comparator of the wrong type fails only at compare time,
        // with ClassCastException.
        this.idComparator = (Comparator<? super I>) idComparator;
        this.sortKeyFunction = sortKeyFunction;
        this.sortKeyComparator = (Comparator<? super K>) sortKeyComparator;
        this.uniqueKeys = uniqueKeys;
    }

    /**
     * Ключи, под которыми должен лежать элемент.
     */
    @NotNull
    protected abstract Collection<? extends H> getHashKeys(E element);

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    /**
     * Попадает ли элемент в индекс под данным ключом.
     */
    public boolean isIncluded(E element, H key) {
        // The key test runs first. With a NOTNULL strategy, a null key therefore excludes the
        // element without calling dataPredicate.
        return indexHashingStrategy.isIncluded(key) && dataPredicate.apply(element);
    }

    /**
     * Новый пустой набор элементов одного ключа.
     */
    @NotNull
    protected KeyedSortedSet<E, K> newDataList() {
        return new TreeKeyedSortedSet<>(idFunction, idComparator, sortKeyFunction, sortKeyComparator);
    }

    /**
     * Новое пустое множество, упорядоченное так же, как элементы индекса.
     */
    @NotNull
    public <T extends E> SortedSet<T> newDataSet() {
        return new TreeSet<>(getDataComparator());
    }

    /**
     * Порядок элементов индекса: по ключу сортировки, затем по идентификатору.
     */
    @NotNull
    public Comparator<E> getDataComparator() {
        // Example: sort keys 5 and 3 order the elements as 3 then 5. With equal keys 3 and 3, the
        // ids decide. Only an equal key and an equal id make two elements compare equal, and a
        // TreeSet then keeps just one of them.
        return (e1, e2) -> {
            int c = sortKeyComparator.compare(sortKeyFunction.apply(e1), sortKeyFunction.apply(e2));
            return c != 0 ? c : idComparator.compare(idFunction.apply(e1), idFunction.apply(e2));
        };
    }

    @Override
    public boolean add(E element) {
        boolean added = false;
        for (H key : getHashKeys(element)) {
            if (isIncluded(element, key)) {
                final KeyedSortedSet<E, K> elements = getOrCreateElements(key);
                // uniqueKeys only triggers a warning that names the existing first element; the
                // new element is still added.
                if (uniqueKeys && !elements.isEmpty()) {
                    LOG.warn.format("Index '%s' already has an element for key %s: %s, adding %s",
                            name, key, elements.first(), element);
                }
                // added becomes true if the element went into the set of at least one key.
                added |= elements.add(element);
            }
        }
        return added;
    }

    @Override
    public boolean remove(E element) {
        // found starts true, so an element with no included key reports true. It turns false if
        // any included key has no set, or if that set lacks the element.
        boolean found = true;
        for (H key : getHashKeys(element)) {
            if (isIncluded(element, key)) {
                final Key wrappedKey = new Key(key);
                final KeyedSortedSet<E, K> elements = data.get(wrappedKey);
                if (elements == null || !elements.remove(element)) {
                    found = false;
                } else if (elements.isEmpty()) {
                    // Dropping the emptied set makes getElements return null for the key and keeps
                    // the key out of getKeySet.
                    data.remove(wrappedKey);
                }
            }
        }
        return found;
    }

    /**
     * Набор элементов ключа или {@code null}, если под ключом ничего нет.
     */
    @Nullable
    public KeyedSortedSet<E, K> getElements(H key) {
        return data.get(new Key(key));
    }

    /**
     * Набор элементов ключа; создается, если его еще нет.
     */
    @NotNull
    protected KeyedSortedSet<E, K> getOrCreateElements(H key) {
        // computeIfAbsent creates a set only on the first use of a key, with equality decided by
        // the strategy.
        return data.computeIfAbsent(new Key(key), k -> newDataList());
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <T extends E> Collection<T> getAll(H key) {
        final KeyedSortedSet<E, K> elements = getElements(key);
        // An absent key yields an immutable empty list instead of null.
        return elements == null ? Collections.emptyList() : (Collection<T>) elements.getElements();
    }

    @NotNull
    @Override
    public <T extends E> Collection<T> getAll(@NotNull Collection<? extends H> keys) {
        // Merging into a sorted set keeps an element found under several keys only once, since its
        // sort key and id compare equal. For example, keys a and b both holding element x give x
        // once.
        final SortedSet<T> result = newDataSet();
        for (H key : keys) {
            result.addAll(this.<T>getAll(key));
        }
        return result;
    }

    @Nullable
    @Override
    public E getUniqueElement(H key) {
        final KeyedSortedSet<E, K> elements = getElements(key);
        if (elements == null || elements.isEmpty()) {
            return null;
        }
        // More than one element under the key throws IllegalStateException, even when uniqueKeys
        // is false.
        if (elements.size() > 1) {
            throw new IllegalStateException(String.format("Index '%s' has %d elements for key %s: %s",
                    name, elements.size(), key, elements));
        }
        return elements.first();
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <T extends E> SortedSet<T> searchRange(H key, @NotNull IntervalCriteria<K> criteria) {
        final KeyedSortedSet<E, K> elements = getElements(key);
        // An absent key yields a new empty set in index order rather than null.
        return elements == null ? newDataSet() : (SortedSet<T>) elements.searchRange(criteria);
    }

    @NotNull
    @Override
    public SortedSet<E> searchRangeUnion(@NotNull IntervalCriteria<K> criteria) {
        // Scans the set of every key, so the cost grows with the number of keys. Duplicates across
        // keys collapse, as in getAll.
        final SortedSet<E> result = newDataSet();
        for (KeyedSortedSet<E, K> elements : data.values()) {
            result.addAll(elements.searchRange(criteria));
        }
        return result;
    }

    @NotNull
    @Override
    public Set<H> getKeySet() {
        // A live view over data: it reflects later adds and removes, and it unwraps each Key back
        // to the original key object.
        return new AbstractSet<H>() {
            @Override
            public Iterator<H> iterator() {
                return Iterators.transform(data.keySet().iterator(), k -> k.key);
            }

            @Override
            public int size() {
                return data.size();
            }
        };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + ", keys: " + data.size() + "}";
    }

    /**
     * Ключ индекса, сравниваемый и хешируемый стратегией индекса.
     */
    private final class Key {
        private final H key;

        private Key(H key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            // Hashing and equality both delegate to the strategy. For example, with IDENTITY, two
            // equal but distinct key objects map to different sets.
            return indexHashingStrategy.computeHashCode(key);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj) {
            return obj instanceof AbstractIndexedView.Key && indexHashingStrategy.areEqual(key, ((Key) obj).key);
        }
    }
}
