/*
 * Maps Guid to the column type registered under GUID_SQL_TYPE. Reads take the column as a string
 * and build a Guid from it on both servers; writes check the statement's connection and bind a
 * java.util.UUID for PostgreSQL and the Guid's string form otherwise.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.hibernate.dialect.DbDialect;

/**
 * Тип Hibernate для {@link Guid}: uniqueidentifier в SQL Server, uuid в PostgreSQL.
 */
public class GuidType extends ImmutableUserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{DbDialect.GUID_SQL_TYPE};
    }

    @Override
    public Class<Guid> returnedClass() {
        return Guid.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        final String value = rs.getString(names[0]);
        return value == null ? null : new Guid(value);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        // Checked on each bind from the statement's own connection, so one instance serves both
        // servers.
        final boolean postgres = DBUtil.isPostgreSQL(st.getConnection());
        if (value == null) {
            // PostgreSQL gets OTHER to match a uuid column; SQL Server gets CHAR.
            st.setNull(index, postgres ? Types.OTHER : Types.CHAR);
        } else if (postgres) {
            st.setObject(index, ((Guid) value).toUUID(), Types.OTHER);
        } else {
            st.setString(index, value.toString());
        }
    }
}
