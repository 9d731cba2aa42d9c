/*
 * Persistent role carrying a code, pay settings (hourly rate, steady salary, advance), a comment,
 * a schedule type and attendance flags on top of the permissions it inherits from
 * SimplePermissionOwner. Both public constructors hand id and name to the superclass and then call
 * init, which sets code and schedule type and resets hourly pay and comment. Most setters wrap the
 * assignment in updating() and update(). Permission queries delegate to the inherited allowed and
 * allowedWhereResponsible checks.
 */
package resto.front;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.back.store.SubjectOfResponsibility;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.permissions.Permission;
import resto.permissions.SimplePermissionOwner;
import resto.utils.DayTime;

/**
 * Роль с набором разрешений.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields(value = "hoursPaid")
public class Role extends SimplePermissionOwner implements
		SubjectOfResponsibility
{

	/**
	 * Guava Function mapping a role to its code, usable with Guava collection utilities.
	 */
	public static final Function<Role, String> FUNCTION_CODE = role -> (role).getCode();

	/**
	 * Код роли
	 */
	@NotNull
	@Updatable
	private String code;

	/**
	 * Зарплата в час
	 */
	@DefaultNumber(0)
	@Updatable
	private BigDecimal paymentPerHour = new BigDecimal(0);

    /**
     * Starts at zero through both the field initializer and DefaultNumber(0).
     */
    @DefaultNumber(0)
    @Updatable
    private BigDecimal steadySalary = new BigDecimal(0);

	/**
	 * Аванс.
	 */
	@DefaultNumber(0)
	@Updatable
    @org.jetbrains.annotations.NotNull
    private BigDecimal advance;

	/**
	 * Комментарий к роли
	 */
	@DefaultString("")
	@Updatable
	private String comment;

	/**
	 * Тип графика работы: по смене или по окладу.
	 * Может иметь значение null, в этом случае по умолчанию считаем, что роль может хотя бы подключаться к сменам.
	 */
	@Updatable
	@DefaultNull
	private RoleScheduleType scheduleType;

	/**
	 * Hash-based set, so adding the same user twice leaves one entry, as decided by User equality.
	 */
	@Updatable
	@NotNull
	private Set<User> responsibleUsers = Sets.newHashSet();

	/**
	 * Время от начала смены, в пределах которого начало работы
	 * считается стартом текущей смены, а окончание работы
	 * считается окончанием текущей смены, если отсутствуют соответствущие
	 * события старта/окончания в предыдущей/следующей смене.
	 */
	@Updatable
	@DefaultNull
	private DayTime attendanceOvertime = DayTime.ZERO;

	/** Разрешение работы по подстановке */
	@Updatable
	@DefaultBool(true)
	private boolean canWorkBySubstitutedCard = true;

	/** Требуется подтверждение для работы вне расписания */
	@Updatable
	@DefaultBool(true)
	private boolean requiresConfirmationForWorkOutOfSchedule = true;

	@ConstructorWithoutArgs(publicInSharp = true)
	protected Role()
	{
	}

	public Role(Guid id, String code, String name,
			RoleScheduleType scheduleType)
	{
		super(id, name);
		init(code, scheduleType);
	}

	public Role(Guid id, LocalizedMessages resourceId,
			String code, RoleScheduleType scheduleType)
	{
		super(id, resourceId);
		init(code, scheduleType);
	}

	/**
	 * Steady salary, advance and the attendance fields are not touched here, so they keep their
	 * field initializer values.
	 */
	private void init(String code, RoleScheduleType scheduleType)
	{
		this.paymentPerHour = BigDecimal.ZERO;
		this.comment = "";
		this.scheduleType = scheduleType;
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	public void setPaymentPerHour(BigDecimal paymentPerHour)
	{
		updating();
		this.paymentPerHour = paymentPerHour;
		update();
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		updating();
		this.comment = comment;
		update();
	}

    @Deprecated
	public RoleScheduleType getScheduleTypeButNotSteadySalary()
	{
		// Maps both null and STEADY_SALARY to BYSESSION; any other type is returned as it is.
		if (scheduleType == null || scheduleType == RoleScheduleType.STEADY_SALARY)
			return RoleScheduleType.BYSESSION;
		return scheduleType;
	}

    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    public boolean isPaidBySteadySalary(){
        // Null schedule type gives false, as does every type except STEADY_SALARY.
        return scheduleType == RoleScheduleType.STEADY_SALARY;
    }

	public void setScheduleType(RoleScheduleType scheduleType)
	{
		updating();
		this.scheduleType = scheduleType;
		update();
	}

	@Override
	public boolean hasPermission(Permission permission)
	{
		return allowed(permission);
	}

	@Override
	public boolean hasPermissionWhereResponsible(Permission permission) {
		// The inherited check runs before the lookup, so it sees every permission asked about
		// here.
		checkResponsiblePermission(permission);
		return allowedWhereResponsible(permission);
	}

	@Override
	public Set<User> getResponsibleUsers() {
		return responsibleUsers;
	}

	@Override
	public void addResponsibleUser(User user) {
		// Changes the set directly, with no updating()/update() bracket around it.
		responsibleUsers.add(user);
	}

	public BigDecimal getPaymentPerHour()
	{
		return paymentPerHour;
	}

	public void setCode(String code)
	{
		updating();
		this.code = code;
		update();
	}

    public BigDecimal getSteadySalary() {
        return steadySalary;
    }

    public void setSteadySalary(@org.jetbrains.annotations.NotNull BigDecimal steadySalary) {
        updating();
        this.steadySalary = steadySalary;
        update();
    }

	@org.jetbrains.annotations.NotNull
	public BigDecimal getAdvance() {
		return advance;
	}

	public void setAdvance(@org.jetbrains.annotations.NotNull BigDecimal advance) {
		updating();
		this.advance = advance;
		update();
	}

	public boolean getCanWorkSubstitutedCard() { return canWorkBySubstitutedCard; }

	public void setCanWorkSubstitutedCard(boolean canWorkBySubstitutedCard) {
		this.canWorkBySubstitutedCard = canWorkBySubstitutedCard;
		update();
	}

	public DayTime getAttendanceOvertime()
	{
		return attendanceOvertime;
	}
}
