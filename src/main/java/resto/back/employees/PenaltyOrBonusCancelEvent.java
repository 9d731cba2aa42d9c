/*
 * Records, as a persistent user-action event, the cancelling of a penalty or bonus transaction. At
 * construction it copies the transaction's date, its modifying user, comment, sum, type and
 * employee. The event's own date, user and comment come from the cancel info instead. PENALTY_DATE
 * and EMPLOYEE name the stored properties for queries.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.FrontSourceEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.User;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("POBCE")
@FrontSourceEntity(override = "date ? getSessionOperationalDay(uaEvent.getSessionId())")
public class PenaltyOrBonusCancelEvent extends UserActionEvent {

    @Embedded
    private OperationInfo createdInfo;

    /**
     * Points at the embedded original transaction date, not at the cancel date of the event.
     */
    public static final ComparableProperty<Date> PENALTY_DATE = new ComparableProperty<>("createdInfo.date");

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private PenaltyOrBonusType penaltyOrBonusType;

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    public static final Property<User> EMPLOYEE = new Property<>("employee");

    @Column(length = 2000)
    private String createdComment;

    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }

    /**
     * No-argument constructor that leaves every field null.
     */
    protected PenaltyOrBonusCancelEvent() {

    }

    public PenaltyOrBonusCancelEvent(PenaltyOrBonusTransaction transaction, OperationInfoCommented cancelInfo) {
        // The event type is PENALTY_CANCEL or BONUS_CANCEL, following the transaction type's
        // isPenalty flag. The terminal comes from the current terminal session, or is null when
        // there is none.
        super(cancelInfo.getDate(), transaction.getPenaltyOrBonusType().isPenalty()? UserActionEventType.PENALTY_CANCEL: UserActionEventType.BONUS_CANCEL,
                cancelInfo.getUser(), TerminalSessionImpl.tryGet() != null ?
                TerminalSessionImpl.tryGet().getTerminal() : null, null);

        // The stored user is the transaction's modifying user, which is null when the transaction
        // has no modified info.
        this.createdInfo = new OperationInfo(transaction.getDate(),
                transaction.getModifiedInfo() != null ? transaction.getModifiedInfo().getUser() : null);

        this.createdComment = transaction.getComment();
        this.sum = transaction.getSum();
        this.penaltyOrBonusType = transaction.getPenaltyOrBonusType();
        this.employee = transaction.getCounteragent();

        // The cancel comment goes on the event itself, while the transaction's comment stays in
        // createdComment.
        this.setComment(cancelInfo.getComment());
    }


    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public User getEmployee() {
        return employee;
    }

    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    public String getCreatedComment() {
        return createdComment;
    }

    public void setCreatedComment(String createdComment) {
        this.createdComment = createdComment;
    }
}
