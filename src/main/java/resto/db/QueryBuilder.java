/*
 * Holds SQL text with positional ? markers and its parameters; append and with change it in place
 * and return it for chaining. It runs either over JDBC or, through createQuery, as Hibernate HQL.
 * Every JDBC path goes through prepare, which runs the registered statement processors in
 * registration order and then binds the parameters. An SQLException is rethrown as RestoException.
 * The result helpers read only the first column.
 */
package resto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.index.IntervalCriteria;

/**
 * Текст запроса с позиционными параметрами ({@code ?}); выполняется через JDBC или как HQL.
 */
public class QueryBuilder {

    private final StringBuilder query;
    private final List<Object> params;
    private final List<StatementProcessor> statementProcessors = new ArrayList<>();

    public QueryBuilder(@NotNull String query, Object... params) {
        this.query = new StringBuilder(query);
        // Copied into an ArrayList because Arrays.asList is fixed-size; getParams returns this
        // live list, so callers can add parameters after appending more markers.
        this.params = new ArrayList<>(Arrays.asList(params));
    }

    public QueryBuilder append(@NotNull String text) {
        query.append(text);
        return this;
    }

    public QueryBuilder with(@NotNull StatementProcessor processor) {
        statementProcessors.add(processor);
        return this;
    }

    public String getQuery() {
        return query.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    public void executeQuery(@NotNull Connection connection, @NotNull ResultSetProcessor processor) {
        // try-with-resources closes the result set and then the statement, even when the processor
        // throws.
        try (PreparedStatement statement = prepare(connection); ResultSet rs = statement.executeQuery()) {
            processor.process(rs);
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    public int executeUpdate(@NotNull Connection connection) {
        try (PreparedStatement statement = prepare(connection)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    public void execute(@NotNull Connection connection) {
        try (PreparedStatement statement = prepare(connection)) {
            statement.execute();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Первая колонка всех строк результата. */
    @SuppressWarnings("unchecked")
    public <T> List<T> selectResultList(@NotNull Connection connection) {
        List<T> result = new ArrayList<>();
        executeQuery(connection, rs -> {
            while (rs.next()) {
                result.add((T) rs.getObject(1));
            }
        });
        return result;
    }

    /** Первая колонка первой строки результата или defaultValue, если строк нет. */
    @SuppressWarnings("unchecked")
    public <T> T uniqueResult(@NotNull Connection connection, @Nullable T defaultValue) {
        // A one-element array because the lambda can only capture effectively final locals; a row
        // whose first column is SQL NULL yields null, not defaultValue.
        Object[] result = {defaultValue};
        executeQuery(connection, rs -> {
            if (rs.next()) {
                result[0] = rs.getObject(1);
            }
        });
        return (T) result[0];
    }

    /** Первая колонка первой строки результата; если строк нет — исключение. */
    @NotNull
    public Object uniqueResultStrict(@NotNull Connection connection) {
        Object[] result = new Object[1];
        // The flag tells "no rows" apart from a row whose first column is NULL; that row counts as
        // found.
        boolean[] found = {false};
        executeQuery(connection, rs -> {
            if (rs.next()) {
                found[0] = true;
                result[0] = rs.getObject(1);
            }
        });
        if (!found[0]) {
            throw RestoException.format("No result for query: %s", this);
        }
        return result[0];
    }

    /**
     * Запрос HQL: позиционные параметры заменяются именованными, чтобы коллекции
     * (например, {@code in ?}) передавались списком.
     */
    public Query createQuery(@NotNull Session session) {
        // quoted flips at each apostrophe, so a ? inside a string literal is copied as text.
        // Example: "a in ? and b = ?" with params [a list, 5] becomes "a in (:p0) and b = :p1".
        StringBuilder hql = new StringBuilder();
        int index = 0;
        boolean quoted = false;
        for (char c : query.toString().toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                // A marker with no matching parameter becomes a plain named parameter.
                boolean list = index < params.size() && params.get(index) instanceof Collection;
                hql.append(list ? "(:p" : ":p").append(index++).append(list ? ")" : "");
            } else {
                hql.append(c);
            }
        }
        Query result = session.createQuery(hql.toString());
        // Names are bound by list index, which matches the numbering given to the markers above.
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            if (param instanceof Collection) {
                result.setParameterList("p" + i, (Collection<?>) param);
            } else {
                result.setParameter("p" + i, param);
            }
        }
        return result;
    }

    /**
     * Условие на колонку по интервалу дат, текстом (даты — в формате ISO, составленном здесь,
     * а не взятом у пользователя).
     */
    public static String fromIntervalCriteria(@NotNull String column, @NotNull IntervalCriteria<Date> interval) {
        List<String> conditions = new ArrayList<>();
        // Built on each call because SimpleDateFormat keeps mutable state; the pattern has no
        // zone, so the default time zone applies.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        if (interval.getFrom() != null) {
            conditions.add(column + (interval.isStrictFrom() ? " > '" : " >= '") + format.format(interval.getFrom()) + "'");
        }
        if (interval.getTo() != null) {
            conditions.add(column + (interval.isStrictTo() ? " < '" : " <= '") + format.format(interval.getTo()) + "'");
        }
        // With only a non-strict lower bound F this gives "(col >= 'F')"; with neither bound it
        // gives "1 = 1", so callers can always join the result with AND.
        return conditions.isEmpty() ? "1 = 1" : "(" + String.join(" AND ", conditions) + ")";
    }

    private PreparedStatement prepare(Connection connection) throws SQLException {
        // Processors run before parameters are bound; if either step fails, the statement is
        // closed and the error rethrown, and on success the caller owns and closes it.
        PreparedStatement statement = connection.prepareStatement(query.toString());
        try {
            for (StatementProcessor processor : statementProcessors) {
                processor.process(statement);
            }
            DBUtil.setParameters(connection, statement, params.toArray());
            return statement;
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    @Override
    public String toString() {
        // Also used as the text of the "No result" error in uniqueResultStrict.
        return query + (params.isEmpty() ? "" : " " + params);
    }
}
