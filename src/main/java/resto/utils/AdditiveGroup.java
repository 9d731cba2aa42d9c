package resto.utils;

import org.jetbrains.annotations.NotNull;

/**
 * Аддитивная группа: ноль, сложение, вычитание, противоположный элемент и согласованные с ними равенство и хэш.
 *
 * @param <T> тип элементов
 */
public interface AdditiveGroup<T> {
    @NotNull
    T createZero();

    /**
     * isZero, computeHashCode and areEqual must agree: equal items must give equal hash codes.
     */
    boolean isZero(T value);

    int computeHashCode(T object);

    boolean areEqual(T item1, T item2);

    T add(T item1, T item2);

    T subtract(T minuend, T subtrahend);

    T negate(T value);
}
