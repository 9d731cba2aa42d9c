/*
 * Holds an employee's pay terms for one date interval, keyed by that employee: hourly rate, steady
 * salary, schedule type and salary department for the main role, plus a specification with
 * per-role items for other roles. The constructor and the date setters cut stored dates down to
 * the start of a day, and dates at or past MAX_DATE become MAX_DATE. getPayment and setPayment
 * decide between the strategy-level fields and the specification items by matching the role
 * against the specification's main role, or the employee's main role when that is null. setPayment
 * also copies steady-salary amounts across all steady entries, which is the consistency that
 * validate reports on.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DependsOn;
import resto.db.EntityManager;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.validate.ValidationInfo;

/** Стратегия оплаты сотрудника. */
@Entity
@AccessType("field")
@RootCachedEntity(loader=TimeTable.KeyedTimeTableItemLoader.class)
@TableIndexes(@TableIndex(columnNames="dateTo", clustered=true))
@DependsOn(User.class)
public class PaymentStrategy extends AbstractKeyedTimeTableItem<User> implements PayrollCalculationInfo {
    /**
     * The string given here matches the name of the employee field below.
     */
    public static final Property<User> EMPLOYEE = new Property<>("employee");
    
    /** Сотрудник, которому принадлежит стратегия. */
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private User employee;
    
    /** Оплата в час (деньгами). */
    private BigDecimal paymentPerHour;

    /** Фиксированная сумма к выплате при фиксированной оплате. */
    @NotNull @org.jetbrains.annotations.NotNull @DefaultNumber(0)
    private BigDecimal steadySalary = BigDecimal.ZERO;

    /** Тип графика работы сотрудника.  */
    @Nullable @Enumerated(EnumType.STRING) @DefaultNull
    private RoleScheduleType scheduleType;

    /** Отдел, за который сотрудник получает зарплату */
    @Nullable @Type(type = "resto.db.hibernate.type.ReferenceEntityType") @DefaultNull
    private DepartmentEntity salaryDepartment;

    
    /**
     * The specification is stored in serialized XML form through XMLSerializableType. Several
     * methods below still check it for null before use.
     */
    @NotNull@Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name="className",value="PaymentStrategy"),
            @Parameter(name="fieldName",value="specification")
    })
    private PaymentStrategySpecification specification;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PaymentStrategy() {
        // Starting with an empty specification lets getRole and getPayment run on a freshly
        // created instance without a null specification.
        specification = new PaymentStrategySpecification();
    }

    public PaymentStrategy(@org.jetbrains.annotations.NotNull User employee,
                           @org.jetbrains.annotations.NotNull Date dateFrom, @org.jetbrains.annotations.NotNull Date dateTo,
                           @org.jetbrains.annotations.NotNull BigDecimal paymentPerHour,
                           @org.jetbrains.annotations.NotNull RoleScheduleType scheduleType) {
        // The start date reaches the base class already truncated to the start of its day.
        super(adjustStartDate(dateFrom));

        // Users whose employee flag is off are rejected with IllegalArgumentException before any
        // field of this class is assigned.
        if (!employee.isEmployee())
            throw new IllegalArgumentException(String.format("The employee flag in '%s' is turned off.", employee));

        this.employee = employee;
        this.paymentPerHour = paymentPerHour;
        this.scheduleType = scheduleType;
        // The specification is seeded with the employee's main role, and that role is what
        // getPayment and setPayment treat as the main one.
        this.specification = new PaymentStrategySpecification(employee.getMainRole());
        // Goes through the private path rather than the overridable setDateTo, so no subclass
        // override runs during construction. Applying adjustEndDate a second time inside it gives
        // the same result.
        setDateToInternal(adjustEndDate(dateTo));
    }

    /**
     * Always reports zero items.
     */
    public int getItemsCount() {
        return 0;
    }

    @Override
    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        // Example: a date at 14:30 on some day is stored as 00:00 on that same day, applied to a
        // copy of the argument.
        super.setDateFrom(adjustStartDate(DateUtils.copyDateNotNull(dateFrom)));
    }

    @Override
    public void setDateTo(@org.jetbrains.annotations.NotNull Date dateTo) {
        setDateToInternal(dateTo);
    }

    private void setDateToInternal(@org.jetbrains.annotations.NotNull Date dateTo) {
        // Shared by the constructor and setDateTo, so every stored end date has passed through
        // adjustEndDate. For example, 23:59 on a day becomes midnight on that day.
        super.setDateTo(adjustEndDate(DateUtils.copyDateNotNull(dateTo)));
    }
    
    /**
     * Устанавливает время начала дня (0 часов, 0 минут и 0 секунд). Нужно чтобы 
     * даже если сохранено время, оно не учитывалось, так как по бизнесу нам дата
     * в день это минимальная единица для хранения стратегии тайм-интервалами в таблице.
     */
    private static Date adjustStartDate(Date date) {
        return DateUtils.toStartOfTheDay(date);
    }
    
    /**
     * Обрезает время у даты окончания (0 часов, 0 минут и 0 секунд). 
     * Специальный метод для адаптации даты окончания, для того, чтобы бизнес-логика 
     * вызывала конечную дату как на чтение, так и на запись в нужном виде.
     * Если получаемая дата больше или равна {@link DateUtils#MAX_DATE}, 
     * установим сразу MAX_DATE, чтобы лишний раз не обрезать время.
     * @param dateTo - исходное значение конечной даты
     * @return Начало дня переданной даты
     */
    private static Date adjustEndDate(Date dateTo) {
        if (dateTo.compareTo(DateUtils.MAX_DATE) >= 0)
            return DateUtils.MAX_DATE;
        // Joda LocalDate drops the time of day in the default time zone, and toDate gives midnight
        // of that date.
        return (new LocalDate(dateTo)).toDate();
    }

    /**
     * Оплата сотрудника, если он работает по основной роли.
     * Если оплата не задана, то возвращает 0.
     * Оплата по другим ролям хранится в таблице специальных ролей.
     */
    @Override
    public BigDecimal getPaymentPerHour() {
        // Only this getter maps null to zero. getPayment and getSteadyPayment read the field
        // directly and can return a pair whose first element is null.
        return paymentPerHour == null ? BigDecimal.ZERO : paymentPerHour;
    }

    @Override
    public User getEmployee() {
        return employee;
    }

    @Override
    public User getKey() {
        // The timetable key is the employee, so intervals are grouped per employee.
        return employee;
    }

    @Override
    public @Nullable Role getRole() {
        // Reads the specification's main role, not the employee's, so the result can be null even
        // when the employee has a main role.
        return specification.getMainRole();
    }

    @Override
    public void setRole(Role role) {
        // setRole and setSpecification bracket their change with updating() and update(), while
        // the other setters assign fields directly.
        updating();
        specification.setMainRole(role);
        update();
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride() +
                String.format("paymentPerHour=%s, specification=%s", paymentPerHour, specification);
    }

    public void setEmployee(User employee) {
        this.employee = employee;
    }

    public void setPaymentPerHour(BigDecimal paymentPerHour) {
        this.paymentPerHour = paymentPerHour;
    }

    @Override
    public @org.jetbrains.annotations.NotNull BigDecimal getSteadySalary() {
        return steadySalary;
    }

    public void setSteadySalary(@org.jetbrains.annotations.NotNull BigDecimal steadySalary) {
        this.steadySalary = steadySalary;
    }

    @Override
    public @Nullable RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    @Override
    public void setScheduleType(@org.jetbrains.annotations.NotNull RoleScheduleType roleScheduleType) {
        scheduleType = roleScheduleType;
    }

    /**
     * Unlike setScheduleType, this setter accepts null, so the schedule type can be cleared.
     */
    public void setScheduleTypeNullable(@Nullable RoleScheduleType roleScheduleType) {
        scheduleType = roleScheduleType;
    }

    @Override
    public @Nullable DepartmentEntity getSalaryDepartment() {
        return salaryDepartment;
    }

    @Override
    public void setSalaryDepartment(@Nullable DepartmentEntity department) {
        this.salaryDepartment = department;
    }

    public @org.jetbrains.annotations.NotNull PaymentStrategySpecification getSpecification() {
        // The empty specification returned here is not stored in the field, so changes made to it
        // are not kept.
        if (specification == null) {
            return new PaymentStrategySpecification();
        } else {
            return specification;
        }
    }

    public @Nullable PaymentStrategySpecification getSpecificationNullable() {
        return specification;
    }

    public void setSpecification(@org.jetbrains.annotations.NotNull PaymentStrategySpecification specification) {
        updating();
        this.specification = specification;
        update();
    }

    /**
     * Возвращает пару оплата/ставка для сотрудника. Возвращает null, если на запрашиваемую роль
     * отсутствует выплата.
     */
    public @Nullable Pair<BigDecimal, BigDecimal> getPayment(@org.jetbrains.annotations.NotNull Role role) {
        // The role counts as main if it equals the specification's main role, or, when that is
        // null, the employee's main role. Example: specification main role null, employee main
        // role Cook, role Cook gives the strategy's own rate and salary.
        if ((specification.getMainRole() == null && role.equals(employee.getMainRole())) ||
                role.equals(specification.getMainRole())) {
            return new Pair<>(paymentPerHour, steadySalary);
        } else {
            List<PaymentStrategySpecificationItem> items = specification.getItems().stream()
                    .filter(item -> item.getRole().equals(role))
                    .collect(Collectors.toList());
            // Two items for the same role make the lookup ambiguous, so a RestoException is thrown
            // instead of picking one.
            if (items.size() > 1) {
                throw RestoException.format("Found more than one payment strategy specification item for role '%s'", role);
            }
            // No matching item means no payment is configured for that role, so the result is
            // null.
            return !items.isEmpty() ?
                    new Pair<>(items.get(0).getPaymentPerHour(), items.get(0).getSteadySalary()) :
                    null;
        }
    }

    /**
     * Если роль или хотя бы одна из специальных ролей имеет тип графика {@link RoleScheduleType#STEADY_SALARY},
     * то возвращает её настройки стратегии платы. Если найдено несколько подходящих ролей, то возвращается
     * первая попавшаяся, причём с приоритетом основной: {@link User#getMainRole()}. Если же нет таких ролей,
     * то возвращает {@code null}.
     */
    public @Nullable Pair<BigDecimal, BigDecimal> getSteadyPayment() {
        // The strategy-level fields take priority. After that, the first item in list order with
        // STEADY_SALARY wins.
        if (scheduleType == RoleScheduleType.STEADY_SALARY) {
            return new Pair<>(paymentPerHour, steadySalary);
        }

        if (specification != null) {
            for (PaymentStrategySpecificationItem item : specification.getItems()) {
                if (item.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                    return new Pair<>(item.getPaymentPerHour(), item.getSteadySalary());
                }
            }
        }

        return null;
    }

    /**
     * Задаёт оплату сотрудника по переданной роли. Если роль совпадает с основной у сотрудника,
     * то обновляем данные на уровне стратегии, иначе на уровне специальных ролей.
     */
    public void setPayment(@org.jetbrains.annotations.NotNull Role role,
                           @org.jetbrains.annotations.NotNull BigDecimal paymentPerHour,
                           @org.jetbrains.annotations.NotNull BigDecimal steadySalary) {
        // The role is reloaded by id through the EntityManager, and that instance is used for all
        // role comparisons. The passed role still supplies the schedule type.
        Role originalRole = RestoServiceLocator.get(EntityManager.class).get(Role.class, role.getId());

        // Uses the same main-role test as getPayment but also copes with a null specification, in
        // which case it compares with the employee's main role. On a match, the strategy fields,
        // including the schedule type, are overwritten.
        if ((specification == null && employee.getMainRole().equals(originalRole)) ||
                specification != null && ((specification.getMainRole() == null && originalRole.equals(employee.getMainRole())) ||
                        originalRole.equals(specification.getMainRole()))) {
            setPaymentPerHour(paymentPerHour);
            setSteadySalary(steadySalary);
            setScheduleType(role.getScheduleType());
        } else if (specification != null) {
            List<PaymentStrategySpecificationItem> items = specification.getItems().stream()
                    .filter(item -> originalRole.equals(item.getRole()))
                    .collect(Collectors.toList());

            if (items.isEmpty()) {
                specification.getItems().add(
                        new PaymentStrategySpecificationItem(originalRole, role.getScheduleType(),
                                paymentPerHour, steadySalary)
                );
            } else {
                specification.getItems().stream()
                        .filter(item -> originalRole.equals(item.getRole()))
                        .forEach(item -> {
                            item.setPaymentPerHour(paymentPerHour);
                            item.setSteadySalary(steadySalary);
                            item.setScheduleType(role.getScheduleType());
                        });
            }
        }

        // A steady-salary role spreads its amounts to every steady entry. Example: main role
        // steady at 50000 and role B set steady at 60000 leaves the main fields at 60000 too, so
        // validate finds no mismatch.
        if (role.getScheduleType() == RoleScheduleType.STEADY_SALARY) {

            // Для обновления данных по специальным ролям с фиксированном оплатой.
            if (scheduleType == RoleScheduleType.STEADY_SALARY) {
                setPaymentPerHour(paymentPerHour);
                setSteadySalary(steadySalary);
            }

            if (specification != null) {
                for (PaymentStrategySpecificationItem item : specification.getItems()) {
                    if (item.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                        item.setPaymentPerHour(paymentPerHour);
                        item.setSteadySalary(steadySalary);
                    }
                }
            }
        }
    }

    /**
     * Goes through the getters, so a null hourly rate compares equal to zero and a null
     * specification is compared as a fresh empty one. Amounts are compared with
     * DecimalUtils.areEqual, and interval dates are ignored.
     */
    public static boolean areEqualExceptDates(PaymentStrategy st1, PaymentStrategy st2) {
        return  Objects.equals(st1.getEmployee(), st2.getEmployee()) &&
                DecimalUtils.areEqual(st1.getPaymentPerHour(), st2.getPaymentPerHour()) &&
                DecimalUtils.areEqual(st1.getSteadySalary(), st2.getSteadySalary()) &&
                st1.getScheduleType() == st2.getScheduleType() &&
                Objects.equals(st1.getSalaryDepartment(), st2.getSalaryDepartment()) &&
                Objects.equals(st1.getSpecification(), st2.getSpecification());
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Base validation always runs. Without a specification, there is nothing more to check.
        super.validate(info);

        if (specification == null) {
            return;
        }

        // The first steady-salary source becomes the reference: the strategy itself if its type is
        // STEADY_SALARY, otherwise the first steady item. Each later steady item is compared with
        // it. Example: strategy steady 1000 and item steady 1200 adds one salary error, and
        // checking goes on.
        BigDecimal steadySum = null;
        BigDecimal paymentPerHour = null;

        if (scheduleType == RoleScheduleType.STEADY_SALARY) {
            steadySum = this.steadySalary;
            paymentPerHour = this.paymentPerHour;
        }

        for (PaymentStrategySpecificationItem item : specification.getItems()) {
            if (item.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                if (steadySum != null && !DecimalUtils.areEqual(steadySum, item.getSteadySalary())) {
                    info.error(String.format("%s has different sums of steady salary: %s and %s.", this, steadySum, item.getSteadySalary()));
                }

                if (paymentPerHour != null && !DecimalUtils.areEqual(paymentPerHour, item.getPaymentPerHour())) {
                    info.error(String.format("%s has different sums of steady salary's payment per hour: %s and %s.", this, paymentPerHour, item.getPaymentPerHour()));
                }

                // A reference that is still null, for example a steady strategy whose hourly rate
                // is null, is filled from this item instead of being compared with it.
                if (steadySum == null) steadySum = item.getSteadySalary();
                if (paymentPerHour == null) paymentPerHour = item.getPaymentPerHour();
            }
        }
    }
}
