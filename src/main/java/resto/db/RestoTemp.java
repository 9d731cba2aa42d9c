/*
 * Maps a two-column temporary table whose rows are (requestId, valueId) pairs, with both columns
 * forming the identity. fillData writes a whole set of ids under one requestId in a single JDBC
 * batch, and clearData deletes every row of that set. detachedCriteria builds a Hibernate subquery
 * that projects valueId for the set, so it can stand in for a long IN list. Instances are only
 * created by Hibernate through the protected constructor.
 */
package resto.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Временная таблица наборов идентификаторов: набор (requestId) заполняется перед запросом и
 * используется в нём подзапросом вместо длинного списка IN, затем удаляется.
 */
@javax.persistence.Entity
@AccessType("field")
public class RestoTemp implements Serializable {

    public static final String TABLE_NAME = "RestoTemp";

    @Id
    @Column(name = "requestId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid requestId;

    @Id
    @Column(name = "valueId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid valueId;

    protected RestoTemp() {
    }

    /** Записывает набор идентификаторов под requestId. */
    public static void fillData(@NotNull Connection connection, @NotNull Guid requestId, @NotNull Collection<Guid> ids) {
        // One prepared statement is reused: parameters are rebound for each id and queued with
        // addBatch, and the whole batch is sent by one executeBatch call.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + TABLE_NAME + " (requestId, valueId) VALUES (?, ?)")) {
            for (Guid id : ids) {
                DBUtil.setParameters(connection, statement, requestId, id);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Удаляет набор идентификаторов requestId. */
    public static void clearData(@NotNull Connection connection, @NotNull Guid requestId) {
        // Deletes every row of the set in one statement, however many ids fillData wrote.
        DBUtil.prepareAndExecuteUpdate(connection, "DELETE FROM " + TABLE_NAME + " WHERE requestId = ?", requestId);
    }

    /** Подзапрос, выбирающий идентификаторы набора requestId. */
    @NotNull
    public static DetachedCriteria detachedCriteria(@NotNull Guid requestId) {
        // Usable as a subquery in criteria, for example with a property-in restriction.
        return DetachedCriteria.forClass(RestoTemp.class)
                .add(Restrictions.eq("requestId", requestId))
                .setProjection(Projections.property("valueId"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RestoTemp)) {
            return false;
        }
        RestoTemp other = (RestoTemp) o;
        // Compares both key parts with Objects.equals, which also handles null fields in instances
        // built by the no-argument constructor.
        return Objects.equals(requestId, other.requestId) && Objects.equals(valueId, other.valueId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestId, valueId);
    }
}
