package resto.db.hibernate;

import java.util.List;

import org.hibernate.criterion.ProjectionList;

/**
 * Проекция без столбцов: для каждой строки возвращает одно и то же заданное значение.
 */
public class ConstantProjection<T> implements TypedProjection<T> {

    private final T value;

    private ConstantProjection(T value) {
        this.value = value;
    }

    /**
     * Creates a new instance per call. Since equals is not overridden, equal values still make
     * distinct keys in CriteriaResult.
     */
    public static <T> ConstantProjection<T> getInstance(T value) {
        return new ConstantProjection<>(value);
    }

    /**
     * Adds no column, so the projections that follow keep their column positions.
     */
    @Override
    public void appendTo(ProjectionList projectionList) {
        // столбцов нет
    }

    @Override
    public T transformResult(List<Object> resultColumns) {
        return value;
    }
}
