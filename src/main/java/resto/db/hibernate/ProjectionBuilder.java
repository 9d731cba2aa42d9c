/*
 * Collects typed projections in order and combines them into one composite TypedProjection whose
 * columns are all the parts' columns side by side. list runs any TypedProjection on a Criteria: it
 * sets a fresh projection list, executes the query and passes each row's columns to
 * transformResult. For a composite, toResult slices each row into consecutive column ranges, one
 * per part, and stores each part's converted value under that part in a CriteriaResult.
 */
package resto.db.hibernate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;

/**
 * Собирает несколько {@link TypedProjection} в один запрос и раскладывает строки результата
 * в {@link CriteriaResult}.
 */
public class ProjectionBuilder {

    private final List<TypedProjection<?>> projections = new ArrayList<>();

    public ProjectionBuilder append(TypedProjection<?> projection) {
        projections.add(projection);
        return this;
    }

    public ProjectionBuilder appendAll(TypedProjection<?>... projections) {
        this.projections.addAll(Arrays.asList(projections));
        return this;
    }

    /** Составная проекция, значение которой - строка {@link CriteriaResult}. */
    public TypedProjection<CriteriaResult> build() {
        return build(Function.identity());
    }

    /** Составная проекция, значение которой mapper строит из строки {@link CriteriaResult}. */
    public <R> TypedProjection<R> build(Function<CriteriaResult, R> mapper) {
        // Copies the list so that appends made after build do not change a projection already
        // returned.
        final List<TypedProjection<?>> parts = new ArrayList<>(projections);
        return new TypedProjection<R>() {
            @Override
            public void appendTo(ProjectionList projectionList) {
                parts.forEach(part -> part.appendTo(projectionList));
            }

            @Override
            public R transformResult(List<Object> resultColumns) {
                return mapper.apply(toResult(parts, resultColumns));
            }
        };
    }

    public List<CriteriaResult> buildAndList(Criteria criteria) {
        return list(criteria, build());
    }

    /** Выполняет запрос с проекцией и возвращает её значения по строкам. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> list(Criteria criteria, TypedProjection<T> projection) {
        final ProjectionList projectionList = ProjectionListCached.build();
        projection.appendTo(projectionList);
        criteria.setProjection(projectionList);
        final List<Object> rows = criteria.list();
        final List<T> result = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // Hibernate returns an Object[] for a multi-column projection and the bare value for a
            // single column; both cases become a column list.
            final List<Object> columns = row instanceof Object[] ? Arrays.asList((Object[]) row) : Arrays.asList(row);
            result.add(projection.transformResult(columns));
        }
        return result;
    }

    private static CriteriaResult toResult(List<TypedProjection<?>> parts, List<Object> columns) {
        final Map<TypedProjection<?>, Object> values = new HashMap<>();
        int offset = 0;
        for (TypedProjection<?> part : parts) {
            // число столбцов части - сколько проекций она добавляет в список
            final ProjectionList partColumns = ProjectionListCached.build();
            part.appendTo(partColumns);
            final int width = partColumns.getLength();
            // Example: parts of widths 1 and 2 get columns [0,1) and [1,3). The same part instance
            // appended twice keeps only its later value in the map.
            values.put(part, part.transformResult(columns.subList(offset, offset + width)));
            offset += width;
        }
        return new CriteriaResult(values);
    }
}
