/*
 * Maps the project's Decimal to one NUMERIC column: reads go through BigDecimal and
 * Decimal.valueOf, writes through toBigDecimal. CUSTOM_TYPE wraps an instance for places where
 * Hibernate needs a Type object, such as projections.
 */
package resto.db.hibernate.type;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.type.CustomType;

import resto.utils.math.Decimal;

/**
 * Тип Hibernate для {@link Decimal}: столбец numeric с точностью {@link resto.db.hibernate.dialect.DbDialect}.
 */
public class DecimalType extends ImmutableUserType {

    /** Тип для проекций и вычисляемых свойств. */
    public static final CustomType CUSTOM_TYPE = new CustomType(new DecimalType());

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.NUMERIC};
    }

    @Override
    public Class<Decimal> returnedClass() {
        return Decimal.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        final BigDecimal value = rs.getBigDecimal(names[0]);
        // SQL NULL stays null instead of becoming a zero Decimal.
        return value == null ? null : Decimal.valueOf(value);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.NUMERIC);
        } else {
            // A raw BigDecimal is accepted too, so a query parameter need not be wrapped first;
            // any other class fails with ClassCastException.
            st.setBigDecimal(index, value instanceof Decimal ? ((Decimal) value).toBigDecimal() : (BigDecimal) value);
        }
    }
}
