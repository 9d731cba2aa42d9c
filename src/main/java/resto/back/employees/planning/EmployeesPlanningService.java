/*
 * Serves the remote planning operations: one read operation assembles an employee planning report,
 * and three write operations persist availability entries, availability schedules and role
 * requirement items. The report operation first limits the timeline period and narrows the user
 * set by role and department. It then loads schedules, availability entries, role requirements and
 * schedule items for that period. Finally it builds an availability timeline for every user who
 * appears in the schedules, entries or schedule items. The write operations stamp operation info
 * from the current terminal session onto each object before it is saved.
 */
package resto.back.employees.planning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.dao.LoadedScheduleItems;
import resto.back.employees.planning.dao.LoadedAvailabilityEntries;
import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.utils.DateUtils;

@RemoteService(name="employeesPlanning")
public class EmployeesPlanningService {

	/**
	 * Upper bound on the timeline length, counted in calendar years from dateFrom.
	 */
	public static final int MAX_TIMELINE_LENGTH_YEARS = 5;

	@Op(waitFlush = false)
	@NotNull
	public static EmployeesPlanningReport getEmployeesPlanningReport(@Arg("dateFrom") @NotNull Date dateFrom,
																	 @Arg("dateToAvailability") @NotNull Date dateToAvailability,
																	 @Arg("dateToTimeline") @NotNull Date dateToTimeline,
																	 @Arg("dateToRequirements") @NotNull Date dateToRequirements,
																	 @Arg("departments") @Nullable Collection<DepartmentEntity> departments,
																	 @Arg("roles") @Nullable Collection<Role> roles,
																	 @Arg("employees") @Nullable Collection<User> users) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// The limit is dateFrom plus five years; a dateToTimeline exactly on the limit passes,
		// because only strictly later values are rejected.
		Date maxDateToTimelineAllowed = DateUtils.toDate(DateUtils.toLocalDate(dateFrom).plusYears(MAX_TIMELINE_LENGTH_YEARS));
		if (maxDateToTimelineAllowed.before(dateToTimeline)) {
			throw DisplayableException.error(RestoServerErrors.ErrorTooWidePeriodRequested, DateUtils.DATE_FORMAT.format(dateFrom), DateUtils.DATE_FORMAT.format(dateToTimeline), DateUtils.DATE_FORMAT.format(maxDateToTimelineAllowed));
		}
		// Schedules and entries must cover both the availability range and the timeline range, so
		// they are loaded up to the later of the two end dates; requirements and schedule items
		// use dateToRequirements instead.
		Date dateTo = new Date(Math.max(dateToAvailability.getTime(), dateToTimeline.getTime()));

		// A null users argument means all users; the new set lets removeIf run without changing
		// the caller's collection.
		Set<User> userFilter = new HashSet<>(users == null ? em.getAll(User.class) : users);
		// How null roles or departments are treated is decided inside these User methods.
		userFilter.removeIf(u -> !u.isAssignedToAnyRole(roles) || !u.isAssignedToDepartments(departments));

		// The LinkedHashMap copy keeps the loaded order, which becomes the first part of the
		// resultUsers order.
		Map<User, Collection<EmployeeAvailabilitySchedule>> schedules = new LinkedHashMap<>(RestoServiceLocator.get(EmployeeAvailabilityScheduleTable.class).getAllByIntersectionMap(userFilter, dateFrom, dateTo));
		Map<User, List<EmployeeAvailabilityEntry>> entries = RestoServiceLocator.get(LoadedAvailabilityEntries.class).getAllThatIntersects(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo), userFilter);
		Map<RoleRequirementKey, Collection<RoleRequirementItem>> requirements = new LinkedHashMap<>(RestoServiceLocator.get(RoleRequirementItemTable.class).getAllByIntersectionMap(departments, roles, dateFrom, dateToRequirements));

		Collection<EmployeeScheduleItem> rawScheduleItems;
		// With exactly one department, items are loaded for that department through the copying
		// call; otherwise every item in the interval is loaded and the department check happens in
		// the filter below.
		if (departments != null && departments.size() == 1) {
			rawScheduleItems = RestoServiceLocator.get(LoadedScheduleItems.class).getAllThatIntersectsCopy(departments.iterator().next(), IntervalCriteria.betweenIncludingLower(dateFrom, dateToRequirements));
		} else {
			rawScheduleItems = RestoServiceLocator.get(LoadedScheduleItems.class).getAllThatIntersects(IntervalCriteria.betweenIncludingLower(dateFrom, dateToRequirements));
		}
		Map<User, Collection<EmployeeScheduleItem>> scheduleItems = new LinkedHashMap<>();
		// Items whose employee is outside userFilter are dropped, and so are items outside the
		// requested departments; a null departments argument keeps every department.
		rawScheduleItems.stream().filter(i -> userFilter.contains(i.getEmployee()) && (departments == null || departments.contains(i.getDepartment())))
				.forEach(i -> scheduleItems.computeIfAbsent(i.getEmployee(), e -> new ArrayList<>()).add(i));

		// Users are ordered with schedule owners first, then entry owners, then schedule-item
		// owners, without duplicates; a filtered user with none of these gets no timeline.
		Set<User> resultUsers = new LinkedHashSet<>(schedules.keySet());
		resultUsers.addAll(entries.keySet());
		resultUsers.addAll(scheduleItems.keySet());

		Map<User, SortedMap<Date, Boolean>> timeline = new LinkedHashMap<>();
		for (User user : resultUsers) {
			// A user found in only one source gets null from the other map lookup, and that null
			// is passed on to the helper; the timeline spans dateFrom to dateToTimeline only.
			SortedMap<Date, Boolean> userTimeline = EmployeeAvailabilityHelper.buildAvailabilityTimelineForUser(dateFrom, dateToTimeline, schedules.get(user), entries.get(user));
			timeline.put(user, userTimeline);
		}

		return new EmployeesPlanningReport(schedules, entries, requirements, scheduleItems, timeline);
	}

	@Op(waitFlush = false)
	public static void saveOrUpdateEmployeeAvailabilityEntries(@Arg("entries") @NotNull Collection<EmployeeAvailabilityEntry> entries) {
		for (EmployeeAvailabilityEntry item : entries) {
			// Each entry keeps its own status, but the status is set again together with the
			// current operation info before the merge save.
			item.updateStatusWithOperationInfo(item.getStatus(), TerminalSessionImpl.getOperationInfo());
			item.mergeSaveOrUpdate();
		}
	}

	@Op(waitFlush = false)
	public static void saveOrUpdateEmployeeAvailabilitySchedule(@Arg("schedules") @NotNull Collection<EmployeeAvailabilitySchedule> schedules,
																@Arg("delete") @Nullable Collection<Guid> delete) {
		// Here deletions run before the saves, whereas saveOrUpdateRoleRequirementItems saves
		// first and deletes afterwards.
		if (delete != null) {
			for (Guid id : delete) {
				RestoServiceLocator.get(EmployeeAvailabilityScheduleTable.class).deleteItem(id, false);
			}
		}
		for (EmployeeAvailabilitySchedule schedule : schedules) {
			// Created info is set only on schedules that lack it, while modified info is refreshed
			// on every save.
			if (schedule.getCreatedInfo() == null) {
				schedule.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
			}
			schedule.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
			RestoServiceLocator.get(EmployeeAvailabilityScheduleTable.class).insertOrUpdateItem(schedule, true);
		}
	}

	@Op(waitFlush = false)
	public static void saveOrUpdateRoleRequirementItems(@Arg("items") @NotNull Collection<RoleRequirementItem> items,
														@Arg("delete") @Nullable Collection<Guid> delete) {
		for (RoleRequirementItem item : items) {
			if (item.getCreatedInfo() == null) {
				item.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
			}
			item.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
			RestoServiceLocator.get(RoleRequirementItemTable.class).insertOrUpdateItem(item, true);
		}
		if (delete != null) {
			for (Guid id : delete) {
				RestoServiceLocator.get(RoleRequirementItemTable.class).deleteItem(id, false);
			}
		}
	}

}
