/*
 * Maps LocalDate to a DATE column through java.sql.Date; Date.valueOf and toLocalDate keep year,
 * month and day both ways. SQL NULL reads as null and a null value is written as NULL with the
 * DATE type code.
 */
package resto.db.hibernate.type;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;

/**
 * Тип Hibernate для {@link LocalDate}: столбец date.
 */
public class LocalDateType extends ImmutableUserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.DATE};
    }

    @Override
    public Class<LocalDate> returnedClass() {
        return LocalDate.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        final Date value = rs.getDate(names[0]);
        return value == null ? null : value.toLocalDate();
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.DATE);
        } else {
            st.setDate(index, Date.valueOf((LocalDate) value));
        }
    }
}
