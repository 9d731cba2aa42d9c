/*
 * Maps an Integer to an INTEGER column in which null and 0 mean the same: reading NULL gives 0 and
 * writing null stores 0.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Тип Hibernate для целого, у которого NULL в столбце читается как 0.
 */
public class DefaultZeroIntegerType extends ImmutableUserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.INTEGER};
    }

    @Override
    public Class<Integer> returnedClass() {
        return Integer.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        // JDBC getInt returns 0 for SQL NULL, which gives the zero default without an explicit
        // check.
        return rs.getInt(names[0]);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        // Null is written as 0, never as SQL NULL.
        st.setInt(index, value == null ? 0 : (Integer) value);
    }
}
