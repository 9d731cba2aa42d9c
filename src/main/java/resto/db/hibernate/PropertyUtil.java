package resto.db.hibernate;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Разбивает большие наборы значений условий IN на части, чтобы каждый запрос укладывался в
 * ограничение сервера БД на число параметров, и объединяет результаты запросов по частям.
 * Коллекция null означает "без ограничения по свойству".
 */
public final class PropertyUtil {

    /** Параметры, оставляемые запросу сверх значений IN (даты, флаги и т.п.). */
    private static final int RESERVED_PARAMS_COUNT = 100;

    private PropertyUtil() {
    }

    /**
     * Example: a limit of 2100 parameters leaves 2000 values per query; a limit of 100 or less
     * still allows 1.
     */
    private static int getMaxValuesCount() {
        final int maxParams = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount();
        return Math.max(1, maxParams - RESERVED_PARAMS_COUNT);
    }

    private static <V> List<PropertyValues<V>> split(Collection<V> values, int partSize) {
        // Null means no restriction: a single query with all values.
        if (values == null) {
            return Collections.singletonList(PropertyValues.all());
        }
        final List<PropertyValues<V>> parts = new ArrayList<>();
        // Copied to a list so any collection can be partitioned; an empty collection gives no
        // parts, so no query runs and the result is empty.
        for (List<V> part : Iterables.partition(new ArrayList<>(values), partSize)) {
            parts.add(PropertyValues.of(part));
        }
        return parts;
    }

    @SuppressWarnings("rawtypes")
    public static <R> List<R> split1(Collection<?> values,
                                     Function<PropertyValues, ? extends Collection<? extends R>> query) {
        final List<R> result = new ArrayList<>();
        for (PropertyValues<?> part : split(values, getMaxValuesCount())) {
            result.addAll(query.apply(part));
        }
        return result;
    }

    /**
     * Как {@link #split1(Collection, Function)}; если значения не помещаются в один запрос,
     * запрос выполняется без ограничения по ним, а строки отбираются в памяти через getter.
     */
    @SuppressWarnings("rawtypes")
    public static <R> List<R> split1(Collection<?> values, Function<? super R, ?> getter,
                                     Function<PropertyValues, ? extends Collection<? extends R>> query) {
        if (values == null || values.size() <= getMaxValuesCount()) {
            return split1(values, query);
        }
        // Over the limit, one unrestricted query runs and a row is kept when its getter result
        // equals one of the values.
        final Set<Object> filter = new HashSet<>(values);
        final List<R> result = new ArrayList<>();
        for (R row : query.apply(PropertyValues.all())) {
            if (filter.contains(getter.apply(row))) {
                result.add(row);
            }
        }
        return result;
    }

    public static <V, R> Iterator<R> lazySplit1(Collection<V> values,
                                                Function<PropertyValues<V>, ? extends Iterator<? extends R>> query) {
        return Iterators.concat(Iterators.transform(split(values, getMaxValuesCount()).iterator(), query::apply));
    }

    /**
     * Части первой коллекции запрашиваются вместе со второй целиком; если вторая не помещается
     * в запрос, по ней отбираются строки в памяти через secondGetter.
     */
    public static <R, A, B> List<R> split2(Collection<A> first, Collection<B> second,
                                           Function<? super R, ? extends B> secondGetter,
                                           BiFunction<PropertyValues<A>, PropertyValues<B>, ? extends Collection<? extends R>> query) {
        return Lists.newArrayList(lazySplit2(first, second, secondGetter,
                (firstPart, secondPart) -> query.apply(firstPart, secondPart).iterator()));
    }

    /** Ленивый вариант {@link #split2}: части запрашиваются по мере чтения итератора. */
    public static <R, A, B> Iterator<R> lazySplit2(Collection<A> first, Collection<B> second,
                                                   Function<? super R, ? extends B> secondGetter,
                                                   BiFunction<PropertyValues<A>, PropertyValues<B>, ? extends Iterator<? extends R>> query) {
        // Half the limit is the share the second collection may take and still be sent to the
        // database.
        final int half = Math.max(1, getMaxValuesCount() / 2);
        // An empty second collection can match nothing, so no query runs.
        if (second != null && second.isEmpty()) {
            return Collections.emptyIterator();
        }
        final boolean secondInDb = second == null || second.size() <= half;
        final PropertyValues<B> secondValues = second == null || !secondInDb ? PropertyValues.all() : PropertyValues.of(second);
        final Set<B> secondFilter = secondInDb ? null : new HashSet<>(second);
        // Example: with a limit of 2000 and 600 second values, first parts hold 1400; 1500 second
        // values exceed the half of 1000, so all are queried and first parts hold 2000.
        final int firstPartSize = secondInDb && second != null ? getMaxValuesCount() - second.size() : getMaxValuesCount();
        final Iterator<R> rows = Iterators.concat(Iterators.transform(split(first, firstPartSize).iterator(),
                part -> query.apply(part, secondValues)));
        // secondGetter is used only when the second collection is filtered in memory.
        return secondFilter == null ? rows : Iterators.filter(rows, row -> secondFilter.contains(secondGetter.apply(row)));
    }
}
