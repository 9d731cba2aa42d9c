package resto.index;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Индекс в памяти над сущностями одного класса: элементы разложены по ключам {@code H} и
 * внутри ключа упорядочены по ключу сортировки {@code K}. Менеджер сущностей добавляет
 * в индекс созданные и удаляет из него удаляемые элементы.
 *
 * @param <E> элемент
 * @param <H> ключ (хеш-ключ) индекса
 * @param <K> ключ сортировки
 */
public interface IndexedView<E, H, K> extends IndexedDao<E, H, K> {

    /**
     * Name of the index, passed to the constructor by subclasses such as MultiIndexedView.
     */
    @NotNull
    String getName();

    /**
     * Добавляет элемент под всеми его ключами, прошедшими отбор.
     *
     * @return был ли элемент добавлен хотя бы под одним ключом
     */
    boolean add(E element);

    /**
     * Удаляет элемент из-под всех его ключей; ключи вычисляются по текущему состоянию элемента.
     *
     * @return {@code false}, если элемент должен был быть в индексе, но не найден
     */
    boolean remove(E element);

    /**
     * Все элементы с данным ключом в порядке сортировки (тип элементов {@code T} выбирает вызывающий).
     */
    @NotNull
    <T extends E> Collection<T> getAll(H key);

    /**
     * Все элементы с любым из данных ключей, без повторов, в порядке сортировки.
     */
    @NotNull
    <T extends E> Collection<T> getAll(@NotNull Collection<? extends H> keys);

    /**
     * Единственный элемент с данным ключом или {@code null}, если таких нет.
     *
     * @throws IllegalStateException если элементов с данным ключом несколько
     */
    @Nullable
    E getUniqueElement(H key);

    /**
     * Элементы всех ключей, ключ сортировки которых попадает в интервал.
     */
    @NotNull
    Collection<E> searchRangeUnion(@NotNull IntervalCriteria<K> criteria);

    /**
     * Ключи, под которыми в индексе есть элементы.
     */
    @NotNull
    Set<H> getKeySet();
}
