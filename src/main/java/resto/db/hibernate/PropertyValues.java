package resto.db.hibernate;

import java.util.Collection;

/**
 * Часть значений для условия IN, которую {@link PropertyUtil} передаёт в запрос; "все значения"
 * означает, что условие не ограничивает выборку.
 */
public final class PropertyValues<T> {

    /**
     * Shared by every type; the cast in all() cannot fail since it holds no values.
     */
    private static final PropertyValues<?> ALL = new PropertyValues<>(null);

    private final Collection<T> values;

    private PropertyValues(Collection<T> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static <T> PropertyValues<T> all() {
        return (PropertyValues<T>) ALL;
    }

    /**
     * Passing null here also yields an "all values" part.
     */
    public static <T> PropertyValues<T> of(Collection<T> values) {
        return new PropertyValues<>(values);
    }

    public boolean isAll() {
        return values == null;
    }

    public Collection<T> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return isAll() ? "ALL" : values.toString();
    }
}
