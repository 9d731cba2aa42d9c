package resto.index;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Поиск элементов по ключу и интервалу ключа сортировки.
 *
 * @param <E> элемент
 * @param <H> ключ поиска
 * @param <K> ключ сортировки
 */
public interface IndexedDao<E, H, K> {

    /**
     * Элементы с данным ключом, ключ сортировки которых попадает в интервал, в порядке сортировки.
     * Тип элементов результата {@code T} — подтип {@code E}, которому соответствуют элементы ключа.
     */
    @NotNull
    <T extends E> Collection<T> searchRange(H key, @NotNull IntervalCriteria<K> criteria);
}
