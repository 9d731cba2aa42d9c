package resto.index;

import java.util.List;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;

/**
 * Набор элементов, упорядоченный по ключу сортировки {@code K}, с выборкой по интервалу ключей.
 */
public interface KeyedSortedSet<E, K> {

    /**
     * Returns whether the set changed.
     */
    boolean add(E element);

    /**
     * Returns false when the element was not in the set.
     */
    boolean remove(E element);

    boolean isEmpty();

    int size();

    /**
     * Первый элемент набора.
     *
     * @throws java.util.NoSuchElementException если набор пуст
     */
    E first();

    /**
     * Все элементы в порядке сортировки (копия).
     */
    @NotNull
    List<E> getElements();

    /**
     * Элементы, ключ сортировки которых попадает в интервал, в порядке сортировки (копия).
     */
    @NotNull
    SortedSet<E> searchRange(@NotNull IntervalCriteria<K> criteria);
}
