/*
 * Hibernate projection for an SQL expression built from a template. toExpression replaces each '?'
 * with the column of the next property in the list, in order. toSqlString selects the expression
 * under a positional alias. When grouped is set, toGroupSqlString groups either by the parameter
 * columns or by the whole expression. The result has one Hibernate type, which is string unless
 * another is given.
 */
package resto.db.hibernate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.SimpleProjection;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

/**
 * Проекция SQL-выражения: каждый '?' в шаблоне заменяется столбцом очередного свойства,
 * например "sign(?)".
 */
public class FunctionProjection extends SimpleProjection {

    private final String sqlTemplate;
    private final List<? extends Property<?>> parameters;
    private final Type type;
    private final boolean grouped;
    /**
     * Defaults to true, so grouped projections group by the parameter columns unless this is
     * changed before the query is rendered.
     */
    private boolean groupByParameters = true;

    public FunctionProjection(String sqlTemplate, List<? extends Property<?>> parameters, boolean grouped) {
        this(sqlTemplate, parameters, StringType.INSTANCE, grouped);
    }

    public FunctionProjection(String sqlTemplate, List<? extends Property<?>> parameters, Type type, boolean grouped) {
        this.sqlTemplate = sqlTemplate;
        // The list is copied, so later changes to the caller's list do not change the expression.
        this.parameters = new ArrayList<>(parameters);
        this.type = type;
        this.grouped = grouped;
    }

    /** true - группировать по столбцам параметров, false - по самому выражению. */
    public void setGroupByParameters(boolean groupByParameters) {
        this.groupByParameters = groupByParameters;
    }

    private String toExpression(Criteria criteria, CriteriaQuery criteriaQuery) {
        final StringBuilder sql = new StringBuilder();
        int parameter = 0;
        // Each '?' takes the next parameter, with no escaping. Template "sign(?)" with parameter
        // amount gives sign(...) around the column that the criteria query resolves for amount. A
        // template with more '?' than parameters makes parameters.get throw.
        for (char c : sqlTemplate.toCharArray()) {
            if (c == '?') {
                sql.append(criteriaQuery.getColumn(criteria, parameters.get(parameter++).getName()));
            } else {
                sql.append(c);
            }
        }
        return sql.toString();
    }

    @Override
    public String toSqlString(Criteria criteria, int position, CriteriaQuery criteriaQuery) throws HibernateException {
        // The alias follows the pattern y<position>_; position 2 gives "... as y2_".
        return toExpression(criteria, criteriaQuery) + " as y" + position + '_';
    }

    @Override
    public String toGroupSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        if (!grouped) {
            // When the projection is not grouped, SimpleProjection's own group SQL is returned.
            return super.toGroupSqlString(criteria, criteriaQuery);
        }
        // Grouping by parameters gives a comma-separated column list such as "a, b"; otherwise the
        // full expression is repeated in GROUP BY.
        return groupByParameters
                ? parameters.stream().map(p -> criteriaQuery.getColumn(criteria, p.getName())).collect(Collectors.joining(", "))
                : toExpression(criteria, criteriaQuery);
    }

    @Override
    public Type[] getTypes(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return new Type[]{type};
    }

    @Override
    public boolean isGrouped() {
        return grouped;
    }

    @Override
    public String toString() {
        return sqlTemplate + parameters;
    }
}
