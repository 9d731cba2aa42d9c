/*
 * An embeddable value that records when and by whom something was done. Either part may be null,
 * and equality and hashing use both parts.
 */
package resto.caller;

import com.google.common.base.Objects;

import java.util.Date;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.DateUtils;

@Embeddable
@AccessType("field")
@DataClassEntityField
public class OperationInfo {

    @DefaultNull
    @Nullable
    private final Date date;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private final User user;

    /**
     * Constructor for the persistence layer, which then fills the final fields directly through
     * field access.
     */
    @SuppressWarnings("unused")
    @ConstructorWithoutArgs
    protected OperationInfo() {
        date = null;
        user = null;
    }

    public OperationInfo(@Nullable Date date, @Nullable User user) {
        // The date goes through DateUtils.copyDate, while the user is kept as given. getDate later
        // returns the stored Date object itself.
        this.date = DateUtils.copyDate(date);
        this.user = user;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        OperationInfo that = (OperationInfo) o;
        return Objects.equal(date, that.date) && Objects.equal(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date, user);
    }

    @Override
    public String toString() {
        // Renders "name timestamp" and writes the word null for a missing part; e.g. a record with
        // neither part prints "null null".
        return (user != null ? user.getName() : null) +
               " " +
               (date != null ? DateUtils.TIMESTAMP_FORMAT.format(date) : null);
    }

}
