/*
 * Wraps one Hibernate Criteria projection as a typed single-column value: appendTo adds the
 * wrapped projection to a ProjectionList, and transformResult reads back the first column of that
 * projection's slice. Equality and hash code come from a string key, so two instances built
 * separately from matching projections compare equal.
 */
package resto.db.hibernate;

import java.util.List;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;

/**
 * Типизированная проекция из одного столбца. Проекции равны, если совпадает их описание
 * (вид, группировка и выражение), поэтому проекцию можно создавать заново при чтении результата.
 */
public class SimpleTypedProjection<T> implements TypedProjection<T> {

    private final Projection projection;

    public SimpleTypedProjection(Projection projection) {
        this.projection = projection;
    }

    @Override
    public void appendTo(ProjectionList projectionList) {
        projectionList.add(projection);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T transformResult(List<Object> resultColumns) {
        // The cast is unchecked, so a column of another type fails with ClassCastException only
        // where the caller uses T.
        return (T) resultColumns.get(0);
    }

    private String key() {
        // Joins class name, grouped flag and toString with ':'; projections of the same class and
        // grouping whose toString matches give the same key.
        return projection.getClass().getName() + ':' + projection.isGrouped() + ':' + projection;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof SimpleTypedProjection && key().equals(((SimpleTypedProjection<?>) o).key()));
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(projection);
    }
}
