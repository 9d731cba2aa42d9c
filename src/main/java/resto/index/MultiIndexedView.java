/*
 * An index view that files one element under each key of a collection computed from it, rather
 * than under a single key. It hands every other setting to the abstract base class, which does the
 * storing, sorting and filtering, and supplies only the key lookup.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Индекс, в котором элемент лежит сразу под несколькими ключами, вычисляемыми функцией {@code hashKeysFunction}.
 */
public class MultiIndexedView<E, H, K, I> extends AbstractIndexedView<E, H, K, I> {

    @NotNull
    private final Function<? super E, ? extends Collection<? extends H>> hashKeysFunction;

    public MultiIndexedView(@NotNull String name,
                            @NotNull Function<? super E, ? extends Collection<? extends H>> hashKeysFunction,
                            @NotNull IndexHashingStrategy<? super H> indexHashingStrategy,
                            @NotNull Predicate<? super E> dataPredicate,
                            @NotNull Function<? super E, ? extends I> idFunction,
                            @NotNull Comparator<?> idComparator,
                            @NotNull Function<? super E, ? extends K> sortKeyFunction,
                            @NotNull Comparator<?> sortKeyComparator) {
        super(name, indexHashingStrategy, dataPredicate, idFunction, idComparator, sortKeyFunction, sortKeyComparator,
                false);
        this.hashKeysFunction = hashKeysFunction;
    }

    @NotNull
    @Override
    protected Collection<? extends H> getHashKeys(E element) {
        // A null collection from the key function becomes an empty list, so callers can iterate
        // the result without a null check.
        final Collection<? extends H> keys = hashKeysFunction.apply(element);
        return keys == null ? Collections.emptyList() : keys;
    }
}
