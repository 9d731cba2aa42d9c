package resto.db.hibernate;

import java.util.List;

import org.hibernate.criterion.ProjectionList;

/**
 * Проекция Criteria, знающая тип своего значения: добавляет свои столбцы в {@link ProjectionList}
 * и собирает из них значение. Равные проекции дают одно значение в {@link CriteriaResult}.
 */
public interface TypedProjection<T> {

    /** Добавляет столбцы проекции в список. */
    void appendTo(ProjectionList projectionList);

    /** Собирает значение из столбцов, добавленных {@link #appendTo}. */
    T transformResult(List<Object> resultColumns);
}
