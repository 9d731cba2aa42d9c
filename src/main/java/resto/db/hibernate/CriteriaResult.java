/*
 * One result row, keyed by projection objects: put stores each projection's value, and get returns
 * it cast to the projection's type. Lookup relies on the projections' equals and hashCode.
 */
package resto.db.hibernate;

import java.util.HashMap;
import java.util.Map;

import resto.RestoException;

/**
 * Строка результата запроса, собранного {@link ProjectionBuilder}: значения по проекциям.
 */
public class CriteriaResult {

    /**
     * A key present with a null value counts as selected; both get methods tell that apart from a
     * missing key with containsKey.
     */
    private final Map<TypedProjection<?>, Object> values;

    public CriteriaResult() {
        this(new HashMap<>());
    }

    CriteriaResult(Map<TypedProjection<?>, Object> values) {
        this.values = values;
    }

    public <T> void put(TypedProjection<T> projection, T value) {
        values.put(projection, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(TypedProjection<T> projection) {
        // Asking for a projection that was never put throws and lists the selected ones, instead
        // of returning null.
        if (!values.containsKey(projection)) {
            throw RestoException.format("Projection %s is not selected, selected: %s", projection, values.keySet());
        }
        return (T) values.get(projection);
    }

    /** Значение проекции или defaultValue, если проекция не выбиралась. */
    @SuppressWarnings("unchecked")
    public <T> T get(TypedProjection<T> projection, T defaultValue) {
        return values.containsKey(projection) ? (T) values.get(projection) : defaultValue;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
