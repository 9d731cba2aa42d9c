/*
 * A key whose value lives in a map that belongs to the current transaction. get, set and remove
 * all act on whatever map the supplier returns at call time. equals is not overridden, so each
 * instance is a separate key.
 */
package resto.db;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Значение, привязанное к текущей транзакции менеджера сущностей; по её окончании забывается.
 */
public class TransactionLocal<T> {

    private final String name;
    private final Supplier<Map<TransactionLocal<?>, Object>> valuesOfCurrentTransaction;

    /**
     * Package-private, so instances can only be created inside this package.
     */
    TransactionLocal(String name, Supplier<Map<TransactionLocal<?>, Object>> valuesOfCurrentTransaction) {
        this.name = name;
        this.valuesOfCurrentTransaction = valuesOfCurrentTransaction;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public T get() {
        // Returns null both when nothing was set and when null was set.
        return (T) valuesOfCurrentTransaction.get().get(this);
    }

    public void set(@Nullable T value) {
        valuesOfCurrentTransaction.get().put(this, value);
    }

    public void remove() {
        valuesOfCurrentTransaction.get().remove(this);
    }

    @Override
    public String toString() {
        return "TransactionLocal{" + name + "}";
    }
}
