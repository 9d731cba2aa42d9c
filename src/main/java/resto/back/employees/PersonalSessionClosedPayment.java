/*
 * A counteragent transaction of type TARIFF_HOUR that moves a sum between the cafe's employee
 * current liabilities and salary expense accounts. It is tied to either a schedule item or an
 * attendance entry, and takes its department from that source's salary department.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.front.CafeSetup;
import resto.front.User;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("PSCP")
public class PersonalSessionClosedPayment extends CounteragentTransaction {
    /**
     * Constructor for persistence only.
     */
    protected PersonalSessionClosedPayment() {
    }

    /**
     * If both sources were given, the attendance's salary department would win because it is set
     * last. Each public constructor passes only one source.
     */
    private PersonalSessionClosedPayment(Date date, User user, BigDecimal sum, @Nullable EmployeeAttendanceEntry attendanceEntry, @Nullable EmployeeScheduleItem scheduleItem) {
        super(
                date,
                user,
                CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
                CafeSetup.getCafe().getAccounts().getSalaryExpense(),
                null,
                sum,
                TransactionType.TARIFF_HOUR,
                null,
                null,
                null,
                null
        );
        if (scheduleItem != null) {
            setScheduleItem(scheduleItem);
            setDepartment(scheduleItem.getSalaryDepartment());
        }
        if (attendanceEntry != null) {
            setAttendanceEntry(attendanceEntry);
            setDepartment(attendanceEntry.getSalaryDepartment());
            // Links the payment back to the closed-session event that produced the attendance.
            this.causeEventId = attendanceEntry.getCloseEventId();
        }
    }

    public PersonalSessionClosedPayment(Date date, BigDecimal sum, String comment, EmployeeScheduleItem scheduleItem) {
        this(date, scheduleItem.getEmployee(), sum, null, scheduleItem);
        setComment(comment);
    }

    public PersonalSessionClosedPayment(Date date, BigDecimal sum, EmployeeAttendanceEntry attendanceEntry) {
        this(date, attendanceEntry.getEmployee(), sum, attendanceEntry, null);
    }
}
