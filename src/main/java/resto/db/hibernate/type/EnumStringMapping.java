/*
 * Maps an enum to a VARCHAR column by one string per constant: the value of getEnumDbString when
 * the enum implements WithEnumDbString, otherwise the constant's name. The constructor builds a
 * reverse map from those strings to constants once; reads look the stored text up in it, and
 * writes compute the string from the constant again. maxLength is kept only for callers through
 * getMaxLength.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import resto.RestoException;

/**
 * Тип Hibernate: перечисление хранится строкой длиной до maxLength - значением
 * {@link WithEnumDbString#getEnumDbString()} или именем константы.
 */
public class EnumStringMapping<E extends Enum<E>> extends ImmutableUserType {

    private final Class<E> enumClass;
    private final int maxLength;
    /**
     * If two constants give the same string, the later one in declaration order wins, since put
     * replaces the earlier entry.
     */
    private final Map<String, E> byDbString = new HashMap<>();

    public EnumStringMapping(Class<E> enumClass, int maxLength) {
        this.enumClass = enumClass;
        this.maxLength = maxLength;
        for (E constant : enumClass.getEnumConstants()) {
            byDbString.put(toDbString(constant), constant);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    private static String toDbString(Enum<?> value) {
        return value instanceof WithEnumDbString ? ((WithEnumDbString) value).getEnumDbString() : value.name();
    }

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.VARCHAR};
    }

    @Override
    public Class<E> returnedClass() {
        return enumClass;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        final String value = rs.getString(names[0]);
        if (value == null) {
            return null;
        }
        // The stored text is trimmed first, so a value padded with spaces, as a fixed-width char
        // column returns it, still matches; text that matches no constant throws instead of
        // reading as null.
        final E result = byDbString.get(value.trim());
        if (result == null) {
            throw RestoException.format("Unknown %s value in database: %s", enumClass.getSimpleName(), value);
        }
        return result;
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, toDbString((Enum<?>) value));
        }
    }
}
