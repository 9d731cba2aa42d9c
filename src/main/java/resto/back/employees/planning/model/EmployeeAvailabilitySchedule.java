/*
 * Persists, for one employee, a boolean-per-shift availability schedule that starts at a given
 * date, as an item of a keyed timetable. getKey returns the employee, so timetable items are keyed
 * by employee, and the entity is cached as a root entity loaded through
 * TimeTable.KeyedTimeTableItemLoader. The employee is fixed at construction, and only the schedule
 * can change afterwards, through a setter wrapped in updating() and update().
 */
package resto.back.employees.planning.model;

import static java.lang.String.format;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.time.ShiftScheduleInfo;

@Entity
@AccessType("field")
@RootCachedEntity(
		loader = TimeTable.KeyedTimeTableItemLoader.class
)
@TableIndexes(
		@TableIndex(columnNames = "dateTo", clustered = true)
)
public class EmployeeAvailabilitySchedule extends AbstractKeyedTimeTableItem<User> {
	/**
	 * Query property naming the employee field, for building criteria against this entity.
	 */
	public static final Property<User> EMPLOYEE = new Property<User>("employee");

	/**
	 * Final and without a setter, so the key returned by getKey stays the same for the life of the
	 * object.
	 */
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final User employee;

	/**
	 * The schedule is stored as serialized XML by a custom Hibernate type, whose parameters name
	 * this class and field.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	@Type(
			type = "resto.db.hibernate.type.XMLSerializableType",
			parameters = {
					@Parameter(name = "className", value = "EmployeeAvailabilitySchedule"),
					@Parameter(name = "fieldName", value = "shiftScheduleInfo")}
	)
	private ShiftScheduleInfo<Boolean> shiftScheduleInfo;

	/**
	 * Protected constructor for hibernate
	 */
	@ConstructorWithoutArgs(publicInSharp = true)
	protected EmployeeAvailabilitySchedule() {
		// The final field must be assigned even in the no-argument constructor used by Hibernate.
		employee = null;
		shiftScheduleInfo = null;
	}

	public EmployeeAvailabilitySchedule(@org.jetbrains.annotations.NotNull User employee,
	                                    @org.jetbrains.annotations.NotNull Date dateFrom,
	                                    @org.jetbrains.annotations.NotNull ShiftScheduleInfo<Boolean> shiftScheduleInfo) {
		super(dateFrom);
		this.employee = employee;
		this.shiftScheduleInfo = shiftScheduleInfo;
	}

	public int getItemsCount() {
		// Always reports zero items.
		return 0;
	}

	@Override
	public User getKey() {
		return employee;
	}

	public @org.jetbrains.annotations.NotNull User getEmployee() {
		return employee;
	}

	public @org.jetbrains.annotations.NotNull ShiftScheduleInfo<Boolean> getShiftScheduleInfo() {
		return shiftScheduleInfo;
	}

	public void setShiftScheduleInfo(@org.jetbrains.annotations.NotNull ShiftScheduleInfo shiftScheduleInfo) {
		// The assignment is wrapped between updating() and update(), the same order every other
		// setter here and in RoleRequirementItem keeps around a change.
		updating();
		this.shiftScheduleInfo = shiftScheduleInfo;
		update();
	}

	@Override
	protected String toStringOverride() {
		// Null checks let an instance built by the no-argument constructor still be printed, with
		// the employee name and id shown as null.
		return format("%s {%s[%s]: %s}",
				super.toStringOverride(),
				employee == null ? null : employee.getName(),
				employee == null ? null : employee.getId(),
				shiftScheduleInfo
		);
	}
}
