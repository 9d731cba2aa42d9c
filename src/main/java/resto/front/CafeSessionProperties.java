/*
 * An embeddable value that holds a cash session's id, group and number in three columns of the
 * owning table. The copy constructor turns any ICafeSession into this form. Equality and hashing
 * compare all three fields, so two copies of the same session compare equal.
 */
package resto.front;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import com.google.common.base.Objects;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;

import resto.config.Group;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Встраиваемые свойства кассовой смены: идентификатор, группа и номер.
 */
@DataClass
@Embeddable
@AccessType("field")
public class CafeSessionProperties implements ICafeSession {

    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    @Column(name = "session_group")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Group group;

    @Column(name = "session_number")
    private int number;

    @ConstructorWithoutArgs
    protected CafeSessionProperties() {
    }

    public CafeSessionProperties(Group group, Guid id, int number) {
        this.group = group;
        this.id = id;
        this.number = number;
    }

    /**
     * Reads group, id and number once; later changes to the source session do not reach this copy.
     */
    public CafeSessionProperties(ICafeSession session) {
        this(session.getGroup(), session.getId(), session.getNumber());
    }

    @Override
    public Guid getId() {
        return id;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof admits subclasses and rejects null, so equals(null) is false.
        if (!(o instanceof CafeSessionProperties)) {
            return false;
        }
        CafeSessionProperties that = (CafeSessionProperties) o;
        // Objects.equal tolerates a null id or group, as left by the no-argument constructor.
        return number == that.number && Objects.equal(id, that.id) && Objects.equal(group, that.group);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, group, number);
    }

    @Override
    public String toString() {
        // Number 5 gives "Session #5 (" followed by the id and ")"; the group is left out.
        return "Session #" + number + " (" + id + ")";
    }
}
