/*
 * Treats AmountMap instances as vectors over BigDecimal scalars, handing per-value arithmetic to
 * the value space it is given. add, subtract and multiply start from a fresh map from createZero
 * and chain addAll, subtractAll or multiply on it with the operands. negate is left to the map
 * itself.
 */
package resto.utils.math;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;

/**
 * Векторное пространство карт количеств {@link AmountMap}: операции покомпонентно по ключам.
 *
 * @param <K> ключ карты
 * @param <V> значение карты
 */
public class AmountMapVectorSpace<K, V> implements DecimalVectorSpace<AmountMap<K, V>> {

    @NotNull
    private final DecimalVectorSpace<V> valueSpace;

    public AmountMapVectorSpace(@NotNull DecimalVectorSpace<V> valueSpace) {
        this.valueSpace = valueSpace;
    }

    /** Пространство карт со значениями BigDecimal. */
    @NotNull
    public static <K> AmountMapVectorSpace<K, BigDecimal> createInstance() {
        return new AmountMapVectorSpace<>(DecimalVectorSpace.DECIMALS);
    }

    @NotNull
    @Override
    public AmountMap<K, V> createZero() {
        return AmountMap.newInstance(valueSpace);
    }

    @Override
    public boolean isZero(AmountMap<K, V> value) {
        // Any map with at least one entry counts as non-zero here, whatever the values of its
        // entries.
        return value.isEmpty();
    }

    @Override
    public int computeHashCode(AmountMap<K, V> object) {
        return object.hashCode();
    }

    @Override
    public boolean areEqual(AmountMap<K, V> item1, AmountMap<K, V> item2) {
        return item1.equals(item2);
    }

    @Override
    public AmountMap<K, V> add(AmountMap<K, V> item1, AmountMap<K, V> item2) {
        // Component-wise, as the class comment states: {a:1} plus {a:2, b:3} is built as empty,
        // then {a:1}, then the second map added, giving a:3, b:3.
        return createZero().addAll(item1).addAll(item2);
    }

    @Override
    public AmountMap<K, V> subtract(AmountMap<K, V> minuend, AmountMap<K, V> subtrahend) {
        return createZero().addAll(minuend).subtractAll(subtrahend);
    }

    @Override
    public AmountMap<K, V> negate(AmountMap<K, V> value) {
        return value.negate();
    }

    @Override
    public AmountMap<K, V> multiply(AmountMap<K, V> multiplicand, BigDecimal multiplier) {
        return createZero().addAll(multiplicand).multiply(multiplier);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the value space. K and V are erased at runtime, so spaces that
        // differ only in key type compare equal.
        return this == o || o instanceof AmountMapVectorSpace && valueSpace.equals(((AmountMapVectorSpace<?, ?>) o).valueSpace);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal spaces hash alike.
        return valueSpace.hashCode();
    }
}
