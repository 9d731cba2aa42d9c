/*
 * Records a penalty or bonus given to an employee as a persisted user-action event, stored in the
 * shared event hierarchy under the discriminator "POBE". The public constructor takes the event
 * type from the given PenaltyOrBonusType, so the type's penalty flag decides whether it is logged
 * as a penalty or a bonus. It keeps the amount, employee and type as fields and passes the comment
 * to the inherited setter.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;

import resto.event.UserActionEvent;
import resto.front.User;
import resto.front.card.AuthData;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("POBE")
public class PenaltyOrBonusEvent extends UserActionEvent {

    private BigDecimal sum;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PenaltyOrBonusType penaltyOrBonusType;

    /**
     * No-argument constructor for the persistence layer; every field stays null.
     */
    protected PenaltyOrBonusEvent() {
    }

    public PenaltyOrBonusEvent(Date date, AuthData auth, BigDecimal sum, User employee,
                               String comment, PenaltyOrBonusType penaltyOrBonusType) {

        // The type is dereferenced here before anything is stored, so a null type makes
        // construction fail with a NullPointerException.
        super(date, penaltyOrBonusType.getEventType(), auth);
        this.penaltyOrBonusType = penaltyOrBonusType;
        this.sum = sum;
        this.employee = employee;
        this.setComment(comment);
    }

    public BigDecimal getSum() {
        return sum;
    }

    public User getEmployee() {
        return employee;
    }

    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    @Override
    protected String toStringOverride() {
        // Date and department come from the inherited getters.
        return String.format("PenaltyOrBonusEvent{date=%s, department=%s, sum=%s, employee=%s, type=%s'}'",
                getDate(), getDepartment(), sum, employee, penaltyOrBonusType);
    }
}
