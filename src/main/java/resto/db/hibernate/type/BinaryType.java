/*
 * Maps a byte[] property to one binary column registered under the BLOB type code, reading and
 * writing it as plain bytes. Equality and hash code compare array contents, so Hibernate treats
 * two arrays with the same bytes as unchanged.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * Тип Hibernate для массива байт: varbinary(max) в SQL Server, bytea в PostgreSQL.
 */
public class BinaryType extends ImmutableUserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.BLOB};
    }

    @Override
    public Class<byte[]> returnedClass() {
        return byte[].class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        // getBytes returns null for SQL NULL, so a null array round-trips.
        return rs.getBytes(names[0]);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARBINARY);
        } else {
            st.setBytes(index, (byte[]) value);
        }
    }

    @Override
    public boolean equals(Object x, Object y) {
        // The same reference, including both null, is equal; one null and one array, or any
        // non-array, is unequal.
        return x == y || (x instanceof byte[] && y instanceof byte[] && Arrays.equals((byte[]) x, (byte[]) y));
    }

    @Override
    public int hashCode(Object x) {
        // Arrays.hashCode returns 0 for null.
        return Arrays.hashCode((byte[]) x);
    }
}
