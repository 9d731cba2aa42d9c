/*
 * Describes an employee's attendance created from a cash terminal as an ObjectCreatorEntity of
 * type EMPLOYEE_ATTENDANCE, carrying a date, the employee and a role.
 */
package resto.frontnet;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class EmployeeAttendanceCreator extends ObjectCreatorEntity {
    private Date date;
    private User employee;
    @NotNull
    private Role role;

    /**
     * Even without arguments the type is fixed to EMPLOYEE_ATTENDANCE. The role stays null until
     * setRole is called.
     */
    protected EmployeeAttendanceCreator() {
        this.type = ObjectType.EMPLOYEE_ATTENDANCE;
        this.role = null;
    }

    public EmployeeAttendanceCreator(Guid id, Guid objectId, Date date, User employee, @NotNull Role role) {
        super(id, ObjectType.EMPLOYEE_ATTENDANCE, objectId);
        // The constructor and setDate both store a copy made by DateUtils.copyDate, while getDate
        // returns the stored object itself.
        this.date = DateUtils.copyDate(date);
        this.employee = employee;
        this.role = role;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public User getEmployee() {
        return employee;
    }

    public void setEmployee(User employee) {
        this.employee = employee;
    }

    @NotNull
    public Role getRole() {
        return role;
    }

    public void setRole(@NotNull Role role) {
        this.role = role;
    }
}
