/*
 * Maps LocalDateTime to a TIMESTAMP column through java.sql.Timestamp. Timestamp.valueOf and
 * toLocalDateTime carry the same year, month, day, hour, minute, second and nanoseconds both ways,
 * so the stored wall-clock value comes back unchanged, with no zone supplied by this code.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

/**
 * Тип Hibernate для {@link LocalDateTime}: столбец даты и времени.
 */
public class LocalDateTimeType extends ImmutableUserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.TIMESTAMP};
    }

    @Override
    public Class<LocalDateTime> returnedClass() {
        return LocalDateTime.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        final Timestamp value = rs.getTimestamp(names[0]);
        // SQL NULL reads as null.
        return value == null ? null : value.toLocalDateTime();
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.TIMESTAMP);
        } else {
            st.setTimestamp(index, Timestamp.valueOf((LocalDateTime) value));
        }
    }
}
