package resto.db.hibernate;

import org.hibernate.criterion.Criterion;

/**
 * Строит условия и проекцию по ключу, который может занимать несколько свойств сущности.
 */
public interface PropertyCriteriaBuilder<T> {

    /**
     * Property implements this for a key held in a single property.
     */
    Criterion isEqualTo(T value);

    Criterion isNotNull();

    TypedProjection<T> typedGroupValue();
}
