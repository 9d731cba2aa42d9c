/*
 * Stores an arbitrary object in a CLOB column as an XML string produced and parsed by
 * XMLConverter. Hibernate must call setParameterValues first: it finds the owning class through
 * ClassesRegistry, looks up the named field in that class's metadata and keeps the field's
 * declared type, which every later conversion uses. Values are treated as mutable, so copies,
 * cache forms, equality and replace all go through XML rather than through the object itself.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Properties;

import org.hibernate.usertype.ParameterizedType;

import resto.core.RestoServiceLocator;
import resto.db.XMLConverter;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassesRegistry;

/**
 * Тип Hibernate для значения, хранимого строкой XML ({@link XMLConverter}). Параметры: className -
 * класс данных сущности, fieldName - её поле; тип значения - объявленный тип поля.
 */
public class XMLSerializableType extends ImmutableUserType implements ParameterizedType {

    /**
     * Object.class until setParameterValues runs; afterwards the declared type of the configured
     * field.
     */
    private Class<?> valueClass = Object.class;

    @Override
    public void setParameterValues(Properties parameters) {
        final Class<?> owner = RestoServiceLocator.get(ClassesRegistry.class).forName(parameters.getProperty("className"));
        // A field name the metadata does not know fails here with NullPointerException naming the
        // field and the class.
        final Field field = Objects.requireNonNull(ClassMetaData.getMetaData(owner).getField(parameters.getProperty("fieldName")),
                () -> "No field " + parameters.getProperty("fieldName") + " in " + owner);
        valueClass = field.getType();
    }

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.CLOB};
    }

    @Override
    public Class<?> returnedClass() {
        return valueClass;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        final String xml = rs.getString(names[0]);
        return xml == null ? null : XMLConverter.INSTANCE.fromXmlString(valueClass, xml);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            // Null is written as NULL with the VARCHAR type code and read back as null without
            // parsing.
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, XMLConverter.INSTANCE.getXml(valueClass, value));
        }
    }

    /** Значения изменяемые: копия - через XML. */
    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Object deepCopy(Object value) {
        // The snapshot Hibernate keeps for dirty checking is made by XMLConverter, so later
        // changes to the entity's object do not touch it.
        return value == null ? null : XMLConverter.INSTANCE.deepClone(value, false);
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Two non-null values are equal when their XML strings are equal, e.g. two objects built
        // separately with the same field values; one null and one non-null are never equal.
        return x == y || (x != null && y != null
                && XMLConverter.INSTANCE.getXml(valueClass, x).equals(XMLConverter.INSTANCE.getXml(valueClass, y)));
    }

    @Override
    public Serializable disassemble(Object value) {
        // The second-level cache holds the XML string, which is Serializable even when the value
        // class is not.
        return value == null ? null : XMLConverter.INSTANCE.getXml(valueClass, value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached == null ? null : XMLConverter.INSTANCE.fromXmlString(valueClass, (String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return deepCopy(original);
    }
}
