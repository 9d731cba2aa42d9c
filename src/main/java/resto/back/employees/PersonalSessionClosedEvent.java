/*
 * A persisted user-action event for a closed personal work session. The opening time is held in
 * its own field; the closing time is the inherited event date, and the employee is the event user.
 * It also carries the role the session was worked in. Rows are told apart by the "PSCE"
 * discriminator, and PersonalSessionCloseProcessor reads them to build attendances.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.db.FrontSourceEntity;
import resto.devices.Terminal;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.ICafeSession;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("PSCE")
@FrontSourceEntity
public class PersonalSessionClosedEvent extends UserActionEvent {
    @NotNull
    private Date dateOpened;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Role role;

    /**
     * Constructor for persistence only; it leaves dateOpened null, even though the field is
     * declared non-null.
     */
    protected PersonalSessionClosedEvent() {
        this.dateOpened = null;
    }

    @Deprecated
    public PersonalSessionClosedEvent(DateInterval interval) {
        // Takes the role from the current terminal user's main role and passes no user to the
        // event.
        this(interval.getDateFrom(), interval.getDateTo(), TerminalSessionImpl.getUserSafe().getMainRole());
    }

    public PersonalSessionClosedEvent(@NotNull Date dateOpened, Date dateClosed, @NotNull Role role) {
        super(dateClosed, UserActionEventType.PERSONAL_SESSION_CLOSE, null);
        this.role = role;
        this.dateOpened = DateUtils.copyDateNotNull(dateOpened);
    }

    public PersonalSessionClosedEvent(@NotNull Date dateOpened, Date date, User user, @NotNull Role role, Terminal terminal, ICafeSession session) {
        super(date, UserActionEventType.PERSONAL_SESSION_CLOSE, user, terminal, session);
        this.role = role;
        this.dateOpened = DateUtils.copyDateNotNull(dateOpened);
    }

    @NotNull
    public Date getDateOpened() {
        return dateOpened;
    }

    public Date getDateClosed() {
        return getDate();
    }

    public void setDateOpened(@NotNull Date dateOpened) {
        this.dateOpened = DateUtils.copyDateNotNull(dateOpened);
    }

    /**
     * Возвращает длину сессии учета рабочего времени в милисекундах
     */
    public long getSessionLengthMillis() {
        // Negative if the close precedes the open; PersonalSessionCloseProcessor rejects such
        // events before using them.
        return getDate().getTime() - getDateOpened().getTime();
    }

    public BigDecimal getHoursWorked() {
        // Integer division by 36000 gives whole hundredths of an hour, truncated, and
        // movePointLeft(2) turns them into hours. Example: 5,400,000 ms / 36000 = 150, which gives
        // 1.50 h before money rounding.
        return DecimalUtils.MATH_MONEY_STRATEGY.round(new BigDecimal(getSessionLengthMillis() / 36000L)
                .movePointLeft(2));
    }

    public User getEmployee() {
        return getUser();
    }

    @Nullable
    public Role getRole() {
        return role;
    }

    /**
     * An event without a department matches an entry in any department.
     */
    boolean isInSameDepartment(EmployeeAttendanceEntry entry) {
        DepartmentEntity eventDepartment = getDepartment();
        return eventDepartment == null || eventDepartment.equals(entry.getDepartment());
    }
}
