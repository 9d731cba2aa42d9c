/*
 * Comparable property whose name is an SQL template rather than a field path. value and groupBy
 * turn it into FunctionProjection instances with the same template, parameters and type; value's
 * projection is not grouped and groupBy's is.
 */
package resto.db.hibernate;

import java.util.List;

import org.hibernate.criterion.Projection;
import org.hibernate.type.Type;

/**
 * Вычисляемое в SQL свойство: шаблон выражения, где '?' - столбцы свойств-параметров.
 */
public class FunctionProperty<T> extends ComparableProperty<T> {

    private final List<? extends Property<?>> parameters;
    private final Type type;

    public FunctionProperty(String sqlTemplate, List<? extends Property<?>> parameters, Type type) {
        // The template becomes the property name, so the comparison restrictions inherited from
        // ComparableProperty pass it where a property path is expected.
        super(sqlTemplate);
        // Kept without copying; FunctionProjection copies the list when it is created.
        this.parameters = parameters;
        this.type = type;
    }

    @Override
    public Projection value() {
        return new FunctionProjection(getName(), parameters, type, false);
    }

    @Override
    public Projection groupBy() {
        return new FunctionProjection(getName(), parameters, type, true);
    }
}
