/*
 * Returns its input unchanged, for use where a Guava Function is required.
 */
package resto.index;

import com.google.common.base.Function;

/**
 * Функция, возвращающая свой аргумент.
 */
public class IdentityFunction<T> implements Function<T, T> {

    @Override
    public T apply(T input) {
        return input;
    }
}
