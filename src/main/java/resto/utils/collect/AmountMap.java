/*
 * Keeps per-key amounts in an insertion-ordered map and does all arithmetic through a
 * DecimalVectorSpace, so the same code serves BigDecimal and other value types. Every write in the
 * class except negate goes through setAmount, which drops a key whose result is zero. Reading a
 * missing key yields a zero from the vector space. Bulk operations change this map and return it
 * for chaining. negate and getDifferenceWith build new objects, and Diff sorts the keys of a new
 * and an old map into added, changed, equal and deleted groups.
 */
package resto.utils.collect;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalVectorSpace;

/**
 * Количества (суммы) по ключам в заданном векторном пространстве значений.
 * <p> Отсутствующий ключ означает нулевое количество: нулевые значения не хранятся.
 *
 * @param <K> ключ
 * @param <V> значение (BigDecimal, ProductValue...)
 */
public class AmountMap<K, V> {

    @NotNull
    private final DecimalVectorSpace<V> vectorSpace;
    /**
     * Keys keep insertion order, which getKeys, getAmounts and toString expose; no value stored
     * here is zero.
     */
    @NotNull
    private final Map<K, V> amounts = new LinkedHashMap<>();

    protected AmountMap(@NotNull DecimalVectorSpace<V> vectorSpace) {
        this.vectorSpace = vectorSpace;
    }

    /** Пустая карта количеств BigDecimal. */
    @NotNull
    public static <K, V extends BigDecimal> AmountMap<K, V> newInstance() {
        // DECIMALS is cast to the requested BigDecimal subtype without a check.
        return new AmountMap<>((DecimalVectorSpace<V>) DecimalVectorSpace.DECIMALS);
    }

    /** Пустая карта в заданном векторном пространстве. */
    @NotNull
    public static <K, V> AmountMap<K, V> newInstance(@NotNull DecimalVectorSpace<V> vectorSpace) {
        return new AmountMap<>(vectorSpace);
    }

    /** Карта количеств BigDecimal, заполненная из amounts. */
    @NotNull
    public static <K> AmountMap<K, BigDecimal> newInstance(@NotNull Map<K, BigDecimal> amounts) {
        final AmountMap<K, BigDecimal> result = newInstance();
        // addAll returns this same map re-typed, so the result holds only the nonzero entries of
        // amounts; zero entries in the input leave no key.
        return result.addAll(amounts);
    }

    @NotNull
    public static <K> AmountMap<K, BigDecimal> empty() {
        return AmountMap.<K, BigDecimal>newInstance();
    }

    @NotNull
    public static <K> AmountMap<K, BigDecimal> singleton(K key, @NotNull BigDecimal amount) {
        final AmountMap<K, BigDecimal> result = AmountMap.<K, BigDecimal>newInstance();
        result.add(key, amount);
        return result;
    }

    @NotNull
    public DecimalVectorSpace<V> getVectorSpace() {
        return vectorSpace;
    }

    /** Прибавить количество к ключу. */
    public void add(K key, @NotNull V amount) {
        final V current = amounts.get(key);
        // The sum goes through setAmount, so adding -3 to a stored 3 removes the key instead of
        // keeping a zero.
        setAmount(key, current == null ? amount : vectorSpace.add(current, amount));
    }

    /** Вычесть количество из ключа. */
    public void subtract(K key, @NotNull V amount) {
        // Subtraction is addition of the negated amount, so it shares add's zero removal.
        add(key, vectorSpace.negate(amount));
    }

    /** Установить количество ключа (нулевое удаляет ключ). */
    public void setAmount(K key, @NotNull V amount) {
        // This check keeps the no-zero rule that equals, size and isEmpty rely on.
        if (vectorSpace.isZero(amount)) {
            amounts.remove(key);
        } else {
            amounts.put(key, amount);
        }
    }

    /**
     * Прибавить все количества that.
     *
     * @return эта карта, типизированная ключами that (для цепочки {@code newInstance(space).addAll(map)})
     */
    @NotNull
    public <K2 extends K> AmountMap<K2, V> addAll(@NotNull AmountMap<K2, ? extends V> that) {
        that.amounts.forEach(this::add);
        // The cast only changes the static key type; the returned object is this map.
        return (AmountMap<K2, V>) this;
    }

    @NotNull
    public AmountMap<K, V> addAll(@NotNull Map<? extends K, ? extends V> that) {
        that.forEach(this::add);
        return this;
    }

    @NotNull
    public AmountMap<K, V> subtractAll(@NotNull AmountMap<K, V> that) {
        // Keys of that which are missing here end up with negated amounts.
        that.amounts.forEach(this::subtract);
        return this;
    }

    /** Умножить все количества на multiplier. */
    @NotNull
    public AmountMap<K, V> multiply(@NotNull BigDecimal multiplier) {
        // Iterates over a copy because setAmount may remove a key mid-loop; a product that is zero
        // removes its key.
        for (Map.Entry<K, V> entry : new LinkedHashMap<>(amounts).entrySet()) {
            setAmount(entry.getKey(), vectorSpace.multiply(entry.getValue(), multiplier));
        }
        return this;
    }

    /** @return новая карта с противоположными количествами */
    @NotNull
    public AmountMap<K, V> negate() {
        final AmountMap<K, V> result = new AmountMap<>(vectorSpace);
        // Writes into the result's map directly, bypassing setAmount, and leaves this map
        // unchanged.
        amounts.forEach((key, amount) -> result.amounts.put(key, vectorSpace.negate(amount)));
        return result;
    }

    /** @return количество по ключу, ноль для отсутствующего */
    @NotNull
    public V getAmount(K key) {
        final V amount = amounts.get(key);
        // A missing key yields createZero() rather than null, so callers always get a value.
        return amount == null ? vectorSpace.createZero() : amount;
    }

    public boolean contains(K key) {
        return amounts.containsKey(key);
    }

    /** Удалить ключ (обнулить количество). */
    public void remove(K key) {
        amounts.remove(key);
    }

    @NotNull
    public Set<K> getKeys() {
        // A read-only view that follows later changes to this map.
        return Collections.unmodifiableSet(amounts.keySet());
    }

    /** @return копия всех ненулевых количеств */
    @NotNull
    public Map<K, V> getAmounts() {
        // A copy, so changing it does not touch this map.
        return new LinkedHashMap<>(amounts);
    }

    /** @return количества по заданным ключам (отсутствующие - нулевые) */
    @NotNull
    public Map<K, V> getAmounts(@NotNull Collection<? extends K> keys) {
        final Map<K, V> result = new LinkedHashMap<>();
        for (K key : keys) {
            // Unlike getAmounts(), this includes requested keys with zero: keys {a, b} with only a
            // stored give {a=its amount, b=zero}.
            result.put(key, getAmount(key));
        }
        return result;
    }

    /** @return сумма всех количеств */
    @NotNull
    public V sumOfItems() {
        // An empty map yields the vector space zero.
        V result = vectorSpace.createZero();
        for (V amount : amounts.values()) {
            result = vectorSpace.add(result, amount);
        }
        return result;
    }

    public int size() {
        return amounts.size();
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    /**
     * Сравнить эту (новую) карту со старой.
     */
    @NotNull
    public Diff<K, V> getDifferenceWith(@NotNull AmountMap<K, V> oldValues) {
        return new Diff<>(this, oldValues);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AmountMap)) {
            return false;
        }
        final AmountMap<K, V> that = (AmountMap<K, V>) o;
        // Because zeros are never stored, maps with equal amounts have equal key sets, so this
        // quick check comes before the value comparison.
        if (!amounts.keySet().equals(that.amounts.keySet())) {
            return false;
        }
        for (Map.Entry<K, V> entry : amounts.entrySet()) {
            // Values are compared with this map's areEqual, not with equals.
            if (!vectorSpace.areEqual(entry.getValue(), that.amounts.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (Map.Entry<K, V> entry : amounts.entrySet()) {
            // Summing per-entry terms makes the hash independent of insertion order; a null key
            // contributes 0 on the key side.
            result += (entry.getKey() == null ? 0 : entry.getKey().hashCode()) ^ vectorSpace.computeHashCode(entry.getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return amounts.toString();
    }

    /**
     * Разница между новой и старой картами: добавленные, изменённые (с новыми количествами),
     * удалённые и неизменные ключи.
     */
    public static class Diff<K, V> {
        @NotNull
        private final AmountMap<K, V> addedItems;
        @NotNull
        private final AmountMap<K, V> changedItems;
        @NotNull
        private final AmountMap<K, V> equalItems;
        @NotNull
        private final Set<K> deletedItems = new LinkedHashSet<>();

        /**
         * Example: new {a:5, b:3, d:2} and old {b:3, c:1, d:4} give added {a:5}, equal {b:3},
         * changed {d:2} and deleted {c}; changed keeps the new amount, and all three maps use the
         * new map's vector space.
         */
        private Diff(@NotNull AmountMap<K, V> newValues, @NotNull AmountMap<K, V> oldValues) {
            final DecimalVectorSpace<V> space = newValues.vectorSpace;
            addedItems = new AmountMap<>(space);
            changedItems = new AmountMap<>(space);
            equalItems = new AmountMap<>(space);
            newValues.amounts.forEach((key, amount) -> {
                final V oldAmount = oldValues.amounts.get(key);
                if (oldAmount == null) {
                    addedItems.setAmount(key, amount);
                } else if (space.areEqual(amount, oldAmount)) {
                    equalItems.setAmount(key, amount);
                } else {
                    changedItems.setAmount(key, amount);
                }
            });
            // A second pass finds the keys present only in the old map.
            for (K key : oldValues.amounts.keySet()) {
                if (!newValues.amounts.containsKey(key)) {
                    deletedItems.add(key);
                }
            }
        }

        @NotNull
        public AmountMap<K, V> getAddedItems() {
            return addedItems;
        }

        @NotNull
        public AmountMap<K, V> getChangedItems() {
            return changedItems;
        }

        @NotNull
        public AmountMap<K, V> getEqualItems() {
            return equalItems;
        }

        @NotNull
        public Set<K> getDeletedItems() {
            return Collections.unmodifiableSet(deletedItems);
        }

        /** @return нет ни добавленных, ни изменённых, ни удалённых ключей */
        public boolean isEmpty() {
            // Equal items do not count as a difference.
            return addedItems.isEmpty() && changedItems.isEmpty() && deletedItems.isEmpty();
        }

        @Override
        public String toString() {
            // Equal items are left out of the text.
            return "Diff{added=" + addedItems + ", changed=" + changedItems + ", deleted=" + deletedItems + "}";
        }
    }
}
