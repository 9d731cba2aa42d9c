/*
 * Extends TimeTable for role requirement items keyed by department and role pairs, adding a lookup
 * that turns optional department and role filters into keys before querying a period.
 */
package resto.back.employees.planning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.chain.corporation.DepartmentEntity;
import resto.front.Role;

/**
 * Таблица, хранящая в себе все объекты с периодом действия RoleRequirementItem
 * для построения отчётов об обеспечении сотрудниками.
 */
public class RoleRequirementItemTable extends TimeTable<RoleRequirementKey, RoleRequirementItem> {
	public RoleRequirementItemTable(TimeTableItemDao<RoleRequirementKey, RoleRequirementItem> itemDao) {
		super(itemDao);
	}

	/**
	 * When both filters are given, every department is paired with every role, so two departments
	 * and three roles give six keys. If either filter is null, the base lookup receives null keys
	 * and the filter that was given is not applied here. An empty collection produces an empty key
	 * list rather than null.
	 */
	public Map<RoleRequirementKey, Collection<RoleRequirementItem>> getAllByIntersectionMap(@Nullable Collection<DepartmentEntity> departments,
																							@Nullable Collection<Role> roles,
																							@NotNull Date dateFrom,
																							@NotNull Date dateTo) {
		if (departments != null && roles != null) {
			// The capacity equals the exact number of pairs built by the nested loops.
			Collection<RoleRequirementKey> keys = new ArrayList<>(departments.size() * roles.size());
			for (DepartmentEntity d : departments) {
				for (Role r : roles) {
					keys.add(RoleRequirementKey.of(d, r));
				}
			}
			return getAllByIntersectionMap(keys, dateFrom, dateTo);
		} else {
			return getAllByIntersectionMap(null, dateFrom, dateTo);
		}
	}
}
