/*
 * Holds the immutable composite key of an event attribute: the event date, the event guid and the
 * attribute name. The date is compared and hashed through DateUtils and the other two parts
 * directly, so two keys match only when all three agree.
 */
package resto.event;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.utils.DateUtils;

@AccessType("field")
@Embeddable
public class UserEventAttributeId implements Serializable {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date date;
    @Type(type = "resto.db.hibernate.type.GuidType")
    private final Guid userEvent;
    private final String name;

    @ConstructorWithoutArgs
    protected UserEventAttributeId() {
        this.date = null;
        this.userEvent = null;
        this.name = null;
    }

    public UserEventAttributeId(@org.jetbrains.annotations.NotNull Date date, Guid userEvent, String name) {
        this.date = DateUtils.copyDateNotNull(date);
        this.userEvent = userEvent;
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    @Nullable
    protected Date getDateNullable() {
        return date;
    }

    public Guid getUserEvent() {
        return userEvent;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserEventAttributeId that = (UserEventAttributeId) o;

        return DateUtils.areEqual(date, that.date) &&
                Objects.equal(userEvent, that.userEvent) &&
                Objects.equal(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(DateUtils.hashCode(date), userEvent, name);
    }
}
