package resto.db.hibernate;

import java.util.List;
import java.util.Objects;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;

/**
 * Проекция Criteria, знающая тип своего значения: добавляет свои столбцы в {@link ProjectionList}
 * и собирает из них значение. Простые проекции свойств равны, если совпадает их SQL-описание.
 */
public class TypedProjection<T> {

    private final Projection projection;

    protected TypedProjection() {
        this.projection = null;
    }

    public TypedProjection(Projection projection) {
        this.projection = projection;
    }

    /** Добавляет столбцы проекции в список. */
    public void appendTo(ProjectionList projectionList) {
        projectionList.add(projection);
    }

    /** Собирает значение из столбцов, добавленных {@link #appendTo}. */
    @SuppressWarnings("unchecked")
    public T transformResult(List<Object> resultColumns) {
        return (T) resultColumns.get(0);
    }

    private String key() {
        return projection.getClass().getName() + ':' + projection.isGrouped() + ':' + projection;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (projection == null || o == null || o.getClass() != getClass()) {
            return false;
        }
        final TypedProjection<?> other = (TypedProjection<?>) o;
        return other.projection != null && key().equals(other.key());
    }

    @Override
    public int hashCode() {
        return projection == null ? System.identityHashCode(this) : Objects.hashCode(key());
    }

    @Override
    public String toString() {
        return projection == null ? super.toString() : String.valueOf(projection);
    }
}
