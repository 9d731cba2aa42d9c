/*
 * Specializes the index so that each element has exactly one hash key, given by hashKeyFunction.
 * The constructors forward everything else to AbstractIndexedView; the shorter one sets uniqueKeys
 * to false. The static createIndexedView overloads build entity indexes by calling one another,
 * each filling in a default. The defaults are no uniqueness, natural nulls-last sort order and an
 * always-true predicate. The last overload adds Entity::getId with natural Guid order as the
 * tie-breaking id.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.db.Guid;

/**
 * Индекс, в котором каждый элемент лежит под одним ключом, вычисляемым функцией {@code hashKeyFunction}.
 */
public class DefaultIndexedView<E, H, K, I> extends AbstractIndexedView<E, H, K, I> {

    @NotNull
    protected final Function<? super E, ? extends H> hashKeyFunction;

    public DefaultIndexedView(@NotNull String name,
                              @NotNull Function<? super E, ? extends H> hashKeyFunction,
                              @NotNull IndexHashingStrategy<? super H> indexHashingStrategy,
                              @NotNull Predicate<? super E> dataPredicate,
                              @NotNull Function<? super E, ? extends I> idFunction,
                              @NotNull Comparator<?> idComparator,
                              @NotNull Function<? super E, ? extends K> sortKeyFunction,
                              @NotNull Comparator<?> sortKeyComparator) {
        // Omitting uniqueKeys means several entries under one key are accepted without a warning.
        this(name, hashKeyFunction, indexHashingStrategy, dataPredicate, idFunction, idComparator,
                sortKeyFunction, sortKeyComparator, false);
    }

    public DefaultIndexedView(@NotNull String name,
                              @NotNull Function<? super E, ? extends H> hashKeyFunction,
                              @NotNull IndexHashingStrategy<? super H> indexHashingStrategy,
                              @NotNull Predicate<? super E> dataPredicate,
                              @NotNull Function<? super E, ? extends I> idFunction,
                              @NotNull Comparator<?> idComparator,
                              @NotNull Function<? super E, ? extends K> sortKeyFunction,
                              @NotNull Comparator<?> sortKeyComparator,
                              boolean uniqueKeys) {
        super(name, indexHashingStrategy, dataPredicate, idFunction, idComparator, sortKeyFunction, sortKeyComparator,
                uniqueKeys);
        // hashKeyFunction is applied again on each add and remove. The key must therefore not
        // change while the element is indexed, or remove will look under the wrong key.
        this.hashKeyFunction = hashKeyFunction;
    }

    /**
     * Индекс сущностей с упорядочиванием по ключу сортировки ({@code null} в конце), а затем по id.
     */
    @NotNull
    public static <E extends Entity, H, K extends Comparable<? super K>> DefaultIndexedView<E, H, K, Guid> createIndexedView(
            @NotNull String name,
            @NotNull Function<? super E, ? extends H> hashKeyFunction,
            @NotNull Function<? super E, ? extends K> sortKeyFunction,
            @NotNull IndexHashingStrategy<? super H> indexHashingStrategy) {
        // Sets uniqueKeys to false.
        return createIndexedView(name, hashKeyFunction, sortKeyFunction, indexHashingStrategy, false);
    }

    @NotNull
    public static <E extends Entity, H, K extends Comparable<? super K>> DefaultIndexedView<E, H, K, Guid> createIndexedView(
            @NotNull String name,
            @NotNull Function<? super E, ? extends H> hashKeyFunction,
            @NotNull Function<? super E, ? extends K> sortKeyFunction,
            @NotNull IndexHashingStrategy<? super H> indexHashingStrategy,
            boolean uniqueKeys) {
        // Natural order with nulls last: sort keys 7, null and 2 order the elements as 2, then 7,
        // then the null-key element.
        return createIndexedView(name, hashKeyFunction, indexHashingStrategy, sortKeyFunction,
                Ordering.<K>natural().nullsLast(), uniqueKeys);
    }

    /**
     * Индекс сущностей с заданным порядком ключа сортировки; при равных ключах — по id.
     */
    @NotNull
    public static <E extends Entity, H, K> DefaultIndexedView<E, H, K, Guid> createIndexedView(
            @NotNull String name,
            @NotNull Function<? super E, ? extends H> hashKeyFunction,
            @NotNull IndexHashingStrategy<? super H> indexHashingStrategy,
            @NotNull Function<? super E, ? extends K> sortKeyFunction,
            @NotNull Comparator<? super K> sortKeyComparator,
            boolean uniqueKeys) {
        // Every entity passes the data filter, so only the strategy's key test can exclude one.
        return createIndexedView(name, hashKeyFunction, indexHashingStrategy, Predicates.alwaysTrue(), sortKeyFunction,
                sortKeyComparator, uniqueKeys);
    }

    /**
     * Индекс отобранных предикатом сущностей с заданным порядком ключа сортировки; при равных ключах — по id.
     */
    @NotNull
    public static <E extends Entity, H, K> DefaultIndexedView<E, H, K, Guid> createIndexedView(
            @NotNull String name,
            @NotNull Function<? super E, ? extends H> hashKeyFunction,
            @NotNull IndexHashingStrategy<? super H> indexHashingStrategy,
            @NotNull Predicate<? super E> dataPredicate,
            @NotNull Function<? super E, ? extends K> sortKeyFunction,
            @NotNull Comparator<? super K> sortKeyComparator,
            boolean uniqueKeys) {
        // Ids come from Entity::getId in natural Guid order. Elements with equal sort keys
        // therefore still have a fixed order and stay distinct in sorted sets.
        return new DefaultIndexedView<E, H, K, Guid>(name, hashKeyFunction, indexHashingStrategy, dataPredicate,
                Entity::getId, Ordering.<Guid>natural(), sortKeyFunction, sortKeyComparator, uniqueKeys);
    }

    @NotNull
    @Override
    protected Collection<? extends H> getHashKeys(E element) {
        // A single-element list: a null key is still passed on, and the strategy decides whether
        // it is indexed. For example, EQUALITY indexes it, while EQUALITY_NOTNULL skips the
        // element.
        return Collections.singletonList(hashKeyFunction.apply(element));
    }
}
