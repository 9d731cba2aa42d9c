/*
 * Persists a staffing requirement for planning: how many employees of one role a department needs
 * from dateFrom up to dateToLimit, optionally tied to a schedule type. As a keyed timetable item,
 * its key is built from department and role on every call, so items for the same pair share equal
 * keys even when the objects differ. Dates pass through copyDateNotNull before they are stored.
 * The setters for department, role, schedule type and count are wrapped in updating() and
 * update().
 */
package resto.back.employees.planning.model;

import static java.lang.String.format;
import static resto.utils.DateUtils.DATETIME_ISO_FORMAT;
import static resto.utils.DateUtils.copyDateNotNull;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.ScheduleType;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.Role;

/**
 * Хранит требование к количеству и посту при расчёте расписания.
 */
@Entity
@AccessType("field")
@RootCachedEntity(
		loader = TimeTable.KeyedTimeTableItemLoader.class
)
@Inheritance
public class RoleRequirementItem extends AbstractKeyedTimeTableItem<RoleRequirementKey> {
	/**
	 * Query properties; the date ones are comparable so criteria can express ranges over dateFrom
	 * and dateTo.
	 */
	public static final ComparableProperty<Date> DATE_FROM = new ComparableProperty<Date>("dateFrom");
	public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<Date>("dateTo");
	public static final Property<DepartmentEntity> DEPARTMENT = new Property<DepartmentEntity>("department");
	public static final Property<Role> ROLE = new Property<Role>("role");

	/**
	 * Upper limit of the period, returned by the overridden getDateToLimit in place of anything
	 * the base class would supply.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Date dateToLimit;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@NotNull
	@org.jetbrains.annotations.NotNull
	private DepartmentEntity department;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Role role;

	/**
	 * May be null; it is neither part of the key nor printed by toStringOverride.
	 */
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@Nullable
	private ScheduleType scheduleType;

	/**
	 * No range check is made, so zero or negative counts are stored as given.
	 */
	private int employeesRequired;

	/**
	 * Protected constructor for hibernate
	 */
	protected RoleRequirementItem() {
		dateToLimit = null;
		department = null;
		role = null;
	}

	public RoleRequirementItem(@org.jetbrains.annotations.NotNull Guid id,
	                           @org.jetbrains.annotations.NotNull Date dateFrom,
	                           @org.jetbrains.annotations.NotNull Date dateToLimit,
	                           @org.jetbrains.annotations.NotNull DepartmentEntity department,
	                           @org.jetbrains.annotations.NotNull Role role,
	                           @Nullable ScheduleType scheduleType,
	                           int employeesRequired) {
		// Department, role and scheduleType are stored as given, while both dates go through
		// copyDateNotNull first, as setDateToLimit also does.
		super(id, copyDateNotNull(dateFrom));
		this.dateToLimit = copyDateNotNull(dateToLimit);
		this.department = department;
		this.role = role;
		this.scheduleType = scheduleType;

		this.employeesRequired = employeesRequired;
	}

	public int getItemsCount() {
		return 0;
	}

	@Override
	public RoleRequirementKey getKey() {
		// A new key object is built on each call; its equals compares ids, so repeated calls give
		// keys that are equal though not identical.
		return RoleRequirementKey.of(department, role);
	}

	@Override
	public @org.jetbrains.annotations.NotNull Date getDateToLimit() {
		return dateToLimit;
	}

	public void setDateToLimit(@org.jetbrains.annotations.NotNull Date newValue) {
		// Copied through the same helper as in the constructor.
		dateToLimit = copyDateNotNull(newValue);
	}

	public @org.jetbrains.annotations.NotNull DepartmentEntity getDepartment() {
		return department;
	}

	public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
		// Department is half of the key, so after this call getKey returns a different key.
		updating();
		this.department = department;
		update();
	}

	public @org.jetbrains.annotations.NotNull Role getRole() {
		return role;
	}

	public void setRole(@org.jetbrains.annotations.NotNull Role role) {
		// Role is the other half of the key, so changing it also changes getKey.
		updating();
		this.role = role;
		update();
	}

	/**
	 * Тип графика работы сотрудника, к кторому относится данное требование.
	 */
	public @Nullable ScheduleType getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(@Nullable ScheduleType newValue) {
		updating();
		this.scheduleType = newValue;
		update();
	}

	public int getEmployeesRequired() {
		return employeesRequired;
	}

	public void setEmployeesRequired(int employeesRequired) {
		updating();
		this.employeesRequired = employeesRequired;
		update();
	}

	@Override
	protected String toStringOverride() {
		// Prints dateFrom..dateToLimit in ISO datetime form, the role name and the required count,
		// for example "{... role=Cook, employeesRequired=3}"; department and schedule type are not
		// shown.
		return format("%s {%s..%s, role=%s, employeesRequired=%d}",
				super.toStringOverride(),
				DATETIME_ISO_FORMAT.format(getDateFrom()),
				DATETIME_ISO_FORMAT.format(getDateToLimit()),
				role.getName(),
				employeesRequired
		);
	}

}
