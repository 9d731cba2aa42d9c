/*
 * Persists an incentive bonus for an employee as a CounteragentTransaction row with the
 * discriminator "INC". The constructor builds the transaction from a close-session event: it uses
 * the employee current liabilities and salary expense accounts, a sum rounded by the money
 * strategy, and the event's session, user, department and conception. The transaction date comes
 * from getTransactionDate(), so a program with monthly revenue books the payment at the end of the
 * session's month. The comment is generated from the program name and the transaction number, and
 * getDetailsString() regenerates it each time it is called. The Guava functions and the date
 * comparator serve callers that group or sort payments.
 */
package resto.back.employees;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("INC")
public class IncentivePayment extends CounteragentTransaction {

    /**
     * Property handle for the mapped field named "program".
     */
    public static final Property<IncentiveProgram> INCENTIVE_PROGRAM = new Property<IncentiveProgram>("program");

    /**
     * Guava Function that maps a payment to its incentive program.
     */
    public static final Function<IncentivePayment, IncentiveProgram> FUNCTION_PROGRAM = new Function<IncentivePayment, IncentiveProgram>() {
        @Override public IncentiveProgram apply(@Nullable IncentivePayment input) {
            return input.getProgram();
        }
    };

    //Сотрудник, получающий бонус
    public static final Function<IncentivePayment, User> FUNCTION_EMPLOYEE = new Function<IncentivePayment, User>() {
        @Override public User apply(@Nullable IncentivePayment input) {
            return input.getEmployee();
        }
    };

    /**
     * Orders payments by the transaction date alone, so two payments on the same date compare as
     * equal.
     */
    public static final Comparator<IncentivePayment> PAYMENT_DATE_COMPARATOR = new Comparator<IncentivePayment>() {
        public int compare(final IncentivePayment tr1, final IncentivePayment tr2) {
            final Date d1 = tr1.getDate(); //важны только даты записи
            final Date d2 = tr2.getDate();
            return d1.compareTo(d2);
        }
    };

    /**
     * Mapped with ReferenceEntityType; declared not null and set only by the constructor.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private IncentiveProgram program;

    /**
     * Revenue level at the time the bonus was calculated; it may stay null.
     */
    @DefaultNull
    @Nullable
    private BigDecimal revenueLevel; //уровень выручки на момент рассчета бонуса

    /**
     * Protected no-argument constructor for the persistence layer.
     */
    protected IncentivePayment() {
    }

    public IncentivePayment(User employee, CloseSessionEvent sessionEvent, @NotNull IncentiveProgram program,
                            @NotNull BigDecimal sum, @Nullable BigDecimal revenueLevel) {
        // The employee is passed as the counteragent, which is what getEmployee() later reads
        // back.
        super(getTransactionDate(sessionEvent.getDate(), program),
                employee,
                CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(), CafeSetup.getCafe().getAccounts().getSalaryExpense(), null,
                DecimalUtils.MATH_MONEY_STRATEGY.round(sum), TransactionType.INCENTIVE_PAYMENT,
                sessionEvent.getSession(), sessionEvent.getResponsibleUser(), sessionEvent.getAuth(), sessionEvent.getId());
        this.revenueLevel = revenueLevel;
        this.program = program;
        setDepartment(sessionEvent.getDepartment());
        setConception(sessionEvent.getConception());
        // Must run after program is assigned, because createComment reads getProgram().getName().
        this.comment = createComment(this);
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        // The set of allowed departments is taken from the program, not from the department stored
        // on this transaction.
        return getProgram().getDepartments();
    }

    @Override
    public String getDetailsString() {
        return createComment(this);
    }

    private static String createComment(IncentivePayment payment) {
        // Uses "???" while getNum() is null, so a comment built before a number exists shows this
        // placeholder.
        String number = payment.getNum() != null ? payment.getNum() : "???";
        return LocalizationUtil.getMessage(RestoServerResources.INCENTIVE_PAYMENT,
                new Object[]{payment.getProgram().getName(), number});
    }

    @Nullable
    public BigDecimal getRevenueLevel() {
        return revenueLevel;
    }

    public void setRevenueLevel(@Nullable BigDecimal revenueLevel) {
        this.revenueLevel = revenueLevel;
    }

    public User getEmployee() {
        return this.getCounteragentFrom();
    }

    @NotNull
    public IncentiveProgram getProgram() {
        return program;
    }

    @NotNull
    public static Date getTransactionDate(Date sessionDate, IncentiveProgram program) {
        // For example, a session dated mid-March under a monthly-revenue program is booked at the
        // end of March as computed by DateUtils.toEndOfMonth; otherwise the session date itself is
        // used.
        if (program.isRevenueMonthly()) {
            return DateUtils.toEndOfMonth(new LocalDate(sessionDate)).toDate();
        }
        return DateUtils.copyDateNotNull(sessionDate);
    }

}
