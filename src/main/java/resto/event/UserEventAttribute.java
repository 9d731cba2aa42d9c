/*
 * Stores one named, typed value attached to a user event as a persistent entity, keyed by an
 * embedded id made of the event date, the event guid and the attribute name. The runtime class of
 * a value decides its column: strings, numbers and booleans (as 1 or 0), dates, and guids (cached
 * entities give their ids). getPropertyByType picks the column, convertValue shapes the value, and
 * doSetValue joins the two through reflection. The type field keeps the resolver name of the
 * original class, so a Boolean and a Number can share valueNumber and still be told apart.
 */
package resto.event;

import com.google.common.base.Function;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.Sparse;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.metadata.ClassResolver;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.reflect.ReflectionUtil;

@AccessType("field")
@TableIndexes({})
@Entity
@Sparse
@FrontSourceEntity(override = "date ? HibernateUtil.roundDateStrict(UserEvent#getDate())")
public class UserEventAttribute {
    // The VALUE_* names are also the Java field names that doSetValue writes by reflection, so
    // they must stay equal to those fields.
    public static final Property<Guid> ATTRIBUTE_EVENT_ID = new Property<Guid>("id.userEvent");
    public static final Property<String> ATTRIBUTE_NAME = new Property<>("id.name");
    public static final ComparableProperty<BigDecimal> VALUE_NUMBER = new ComparableProperty<>("valueNumber");
    public static final ComparableProperty<String> VALUE_STRING = new ComparableProperty<>("valueString");
    public static final ComparableProperty<Date> VALUE_DATE = new ComparableProperty<>("valueDate");
    public static final Property<Guid> VALUE_GUID = new Property<>("valueGuid");
    public static final Function<UserEventAttribute, String> FUNCTION_NAME = new Function<UserEventAttribute, String>() {
        @Override
        public String apply(@Nullable UserEventAttribute input) {
            return input.id.getName();
        }
    };

    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "date")),
            @AttributeOverride(name = "userEvent", column = @Column(name = "event_id")),
            @AttributeOverride(name = "name", column = @Column(name = "name"))
    })
    private UserEventAttributeId id;
    // Holds the ClassResolver name of the value's class given at construction; setValue leaves it
    // unchanged.
    private String type;
    private BigDecimal valueNumber;
    @Type(type = "text")
    private String valueString;
    private Date valueDate;
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid valueGuid;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected UserEventAttribute() {

    }

    // The value must be non-null, because its class is read for both the type name and the target
    // column; the key is built from the event's date and id as they are at this moment.
    public UserEventAttribute(UserEvent userEvent, String name, Object value) {
        this.id = new UserEventAttributeId(userEvent.getDate(), userEvent.getId(), name);
        this.type = RestoServiceLocator.get(ClassResolver.class).getName(value.getClass());
        doSetValue(value);
    }

    @NotNull
    public Date getDate() {
        return id.getDate();
    }

    public void setDate(@NotNull Date date) {
        // Builds a new id instead of changing the old one, since its fields are final; comparing
        // with getDateNullable skips the rebuild when the date is already the same.
        if (!date.equals(id.getDateNullable()))
            id = new UserEventAttributeId(date, id.getUserEvent(), id.getName());
    }

    /**
     * Возвращает значение аттрибута (универсальный метод).
     */
    public Object getValue() {
        // Returns the first non-null value in the order string, number, date, guid, so a stored
        // boolean comes back as BigDecimal 1 or 0; when every column is null the result is false,
        // from getValueBoolean.
        return CollectionsUtil.firstNotNull(getValueString(), getValueNumber(), getValueDate(), getValueGuid(), getValueBoolean());
    }

    /**
     * Устанавливает значение аттрибута (универсальный метод).
     */
    public void setValue(Object value) {
        doSetValue(value);
    }

    private void doSetValue(Object value) {
        // Example: an Integer 5 selects VALUE_NUMBER and is stored as BigDecimal 5, while a
        // CachedEntity selects VALUE_GUID and stores its id; an unsupported class throws here
        // before any field is written.
        Property<?> property = getPropertyByType(value.getClass());
        ReflectionUtil.setFieldByReflection(this, property.getName(), convertValue(value));
    }

    public static Object convertValue(Object value) {
        // Each branch must return the Java type of the column that getPropertyByType chooses for
        // the same class, since the result goes straight into that field.
        if (value instanceof String || value instanceof Date || value instanceof Guid) {
            return value;
        } else if (value instanceof Number) {
            // Built from the number's decimal text, e.g. the Double 2.5 gives "2.5".
            return DecimalUtils.newBigDecimal(value.toString());
        } else if (value instanceof CachedEntity) {
            return ((CachedEntity) value).getId();
        } else if (value instanceof Boolean) {
            Boolean boolValue = (Boolean) value;
            return boolValue ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        throw Exceptions.illegalArgument("Unsupported field type: %s", value.getClass());
    }

    public static Property<?> getPropertyByType(Class type) {
        // String and Boolean match only their exact class, while Date, Number, Guid and
        // CachedEntity also accept subclasses, e.g. java.sql.Timestamp goes to VALUE_DATE.
        if (type == String.class) {
            return VALUE_STRING;
        } else if (type == Boolean.class) {
            return VALUE_NUMBER;
        } else if (Date.class.isAssignableFrom(type)) {
            return VALUE_DATE;
        } else if (Number.class.isAssignableFrom(type)) {
            return VALUE_NUMBER;
        } else if (Guid.class.isAssignableFrom(type) || CachedEntity.class.isAssignableFrom(type)) {
            return VALUE_GUID;
        }
        throw Exceptions.illegalArgument("Unsupported field type: %s", type);
    }

    public String getName() {
        return id.getName();
    }

    public String getType() {
        return type;
    }

    public BigDecimal getValueNumber() {
        return valueNumber;
    }

    public void setValueNumber(BigDecimal valueNumber) {
        this.valueNumber = valueNumber;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public Boolean getValueBoolean() {
        // Any non-zero number reads as true, so 2 and -1 also give true; null gives false.
        return valueNumber != null && valueNumber.signum() != 0;
    }

    public void setValueBoolean(Boolean valueBoolean) {
        // A null argument throws on unboxing.
        this.valueNumber = valueBoolean ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public void setValueDate(Date valueDate) {
        this.valueDate = DateUtils.copyDate(valueDate);
    }

    public Guid getValueGuid() {
        return valueGuid;
    }

    public void setValueGuid(Guid valueGuid) {
        this.valueGuid = valueGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserEventAttribute that = (UserEventAttribute) o;

        // Numbers go through DecimalUtils here and in hashCode, so the two methods treat
        // valueNumber alike.
        return Objects.equal(this.id, that.id) &&
               Objects.equal(this.type, that.type) &&
               DecimalUtils.areEqual(this.valueNumber, that.valueNumber) &&
               Objects.equal(this.valueDate, that.valueDate) &&
               Objects.equal(this.valueGuid, that.valueGuid) &&
               Objects.equal(this.valueString, that.valueString);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, type, DecimalUtils.hashCode(valueNumber), valueString, valueDate, valueGuid);
    }

    @Override
    public String toString() {
        // Shows the first set column in the order string, guid, number, date; numbers lose
        // trailing zeros, so 1.500 prints as 1.5.
        Object value = valueString;
        if (value == null)
            value = valueGuid;
        if (value == null)
            value = valueNumber != null ? valueNumber.stripTrailingZeros() : valueNumber;
        if (value == null)
            value = DateUtils.TIMESTAMP_FORMAT.format(valueDate);

        return String.format("%s = %s", id.getName(), value);
    }
}
