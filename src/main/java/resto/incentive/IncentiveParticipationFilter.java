/*
 * Works out which program employees count as participants of an incentive program at a given sale
 * time and department, using attendance entries, payment settings and, for cooking-place-type
 * revenue programs, schedule items. For each program and department, a date-keyed map of user sets
 * is built once over the calculation interval given by the static
 * calculationDateFrom/calculationDateTo, and each sale is then looked up with floorEntry. Static
 * caches of employees, participants, payment strategies and payroll infos are shared by all
 * instances and cleared when the current calculate invocation id changes. Construct it inside the
 * executor context, set the calculation dates before the first lookup, and call close to write out
 * the collected warnings.
 */
package resto.incentive;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.LoadedAttendanceEntries;
import resto.back.employees.dao.LoadedScheduleItems;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.PayrollCalculationInfoImpl;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.collect.MapsUtil;
import resto.utils.log4j.RestoLogger;

public class IncentiveParticipationFilter implements AutoCloseable {

	private static final RestoLogger LOG = RestoLogger.getLogger();
	/**
	 * Number of times log() writes a given header at DEBUG within one invocation; later writes use
	 * TRACE.
	 */
	private static final int MAX_SPAM = 20;

	/**
	 * Incentive program for which this instance has been created for
	 */
	private @NotNull final IncentiveProgram program;

	/**
	 * Non-null program employees
	 */
	private @NotNull final Set<User> programEmployees;

	/**
	 * Holds program.getEmployeesNotNull() per program, so all instances created within one
	 * invocation share one set.
	 */
	private static @NotNull Map<IncentiveProgram, Set<User>> cacheProgramEmployeesNotNull = new HashMap<>();

	/**
	 * Per program and department, the date-keyed participant sets built by fillParticipantsCache;
	 * each map reflects the calculation dates in effect when it was built.
	 */
	private static @NotNull Map<IncentiveProgram, Map<DepartmentEntity, NavigableMap<Date, Set<User>>>>
			cacheParticipants = new HashMap<>();

	/**
	 * Bounds of the calculation interval, with the lower bound included. They are read when a
	 * department's map is built and stand in for open interval ends. Changing them later in the
	 * same invocation does not rebuild maps that are already cached.
	 */
	public static Date calculationDateFrom;
	public static Date calculationDateTo;

	/**
	 * Per user, the payment strategy stored under each truncated sale day it was resolved for,
	 * reused through floorEntry.
	 */
	private @NotNull static Map<User, NavigableMap<Date, PaymentStrategy>> cachePaymentStrategy = new HashMap<>();
	private @NotNull static Map<PaymentStrategy, List<PayrollCalculationInfo>>
			cachePayrollCalculationInfos = new HashMap<>();
	/**
	 * Per warner header, how many times log() has written it in the current invocation.
	 */
	private @NotNull static Map<String, Integer> cacheNoPaymentSettingsWarnerSpam = new HashMap<>();
	/**
	 * Invocation id that the static caches belong to; a different id clears them all.
	 */
	private static @Nullable IncentiveCalculation.CalculateInvocationId cacheRequestId = null;


	/**
	 * Collect employee/date pairs that have no payment settings; the included warner is filled by
	 * getRoleInterval, and both warners are written in close.
	 */
	private final @NotNull NoPaymentSettingsWarner noPaymentSettingsWarnerIncluded;
	private final @NotNull NoPaymentSettingsWarner noPaymentSettingsWarnerExcluded;

	private final @NotNull PaymentTable paymentTable;
	private final @NotNull EmployeeAttendanceEntriesDao attendanceDao;

	private final @NotNull EmployeeScheduleItemDao scheduleItemDao;

	/**
	 * Caches are checked first, so programEmployees is read from a cache that belongs to the
	 * current invocation.
	 */
	public IncentiveParticipationFilter(@NotNull IncentiveProgram program) {
		this.program = program;
		invalidateCacheIfNeeded();
		programEmployees = cacheProgramEmployeesNotNull.computeIfAbsent(program,
				 program_ -> program_.getEmployeesNotNull());
		noPaymentSettingsWarnerIncluded = new NoPaymentSettingsWarner(program, "Even though there were no payment settings for the following employees at the dates specified below, they have been considered PARTICIPATING in the incentive program");
		noPaymentSettingsWarnerExcluded = new NoPaymentSettingsWarner(program, "There were no payment settings for the following employees at the dates specified below, therefore they have been considered NOT participating in the incentive program %s:");
		paymentTable = RestoServiceLocator.get(PaymentTable.class);
		attendanceDao = RestoServiceLocator.get(LoadedAttendanceEntries.class);
		scheduleItemDao = RestoServiceLocator.get(LoadedScheduleItems.class);
	}

	/**
	 * Asserts the executor context. Any mismatch clears every static cache. A null stored id also
	 * forces a clear, so when the current id is null as well, every construction clears again.
	 */
	private void invalidateCacheIfNeeded() {
		RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
		final IncentiveCalculation.CalculateInvocationId requestId =
				IncentiveCalculation.getCalculateInvocationIdNullable();
		if (cacheRequestId == null || !cacheRequestId.equals(requestId)) {
			cacheProgramEmployeesNotNull.clear();
			cacheParticipants.clear();
			cachePaymentStrategy.clear();
			cachePayrollCalculationInfos.clear();
			cacheNoPaymentSettingsWarnerSpam.clear();
			cacheRequestId = requestId;
		}
	}

	/**
	 * Must come after all lookups, because warnings build up while participant maps are filled.
	 */
	@Override
	public void close() {
		noPaymentSettingsWarnerIncluded.log();
		noPaymentSettingsWarnerExcluded.log();
	}

	/**
	 * @return Employees that are considered to have participated at the given time, that were present at that
	 * department at that time and that were employees of the program. Return value is valid for calculation interval.
	 */
	public @NotNull Set<User> getParticipants(@NotNull Date saleTime, @NotNull DepartmentEntity department) {
		return getParticipants(saleTime, department, null);
	}

	/**
	 * @return Employees that are considered to have participated at the given time, that were present at that
	 * department at that time and that were employees of the program and belonged to the specified set. Return value
	 * is valid for calculation interval.
	 */
	public @NotNull Set<User> getParticipants(@NotNull Date saleTime, @NotNull DepartmentEntity department,
			@Nullable Set<User> employees) {
		// Effective employees
		if (employees == null) {
			// With no restriction, every program employee is a candidate.
			return getParticipantsImpl(saleTime, department, programEmployees);
		} else {
			// Live filtered view of the given set, limited to program employees.
			final Set<User> employeesEffective = Sets.filter(employees, programEmployees::contains);
			// An empty intersection is returned as is; any non-empty one goes through the same
			// lookup.
			switch (employeesEffective.size()) {
				case 0: {
					return employeesEffective;
				}
				case 1: {
					return getParticipantsImpl(saleTime, department, employeesEffective);
				}
				default: {
					return getParticipantsImpl(saleTime, department, employeesEffective);
				}
			}
		}
	}

	private Set<User> getParticipantsImpl(@NotNull Date saleTime, @NotNull DepartmentEntity department,
			@NotNull Set<User> employees) {
		// Builds the department's map on first use for this program. floorEntry then takes the set
		// stored under the greatest key not after saleTime. For example, with keys 09:00 and 17:00
		// and a sale at 12:00, the 09:00 set is used. A sale before every key gets an empty set.
		final NavigableMap<Date, Set<User>> dateUsersMap =
				cacheParticipants.computeIfAbsent(program, program_ -> new HashMap<>())
				.computeIfAbsent(department, department_ -> fillParticipantsCache(department_));
		final Map.Entry<Date, Set<User>> dateSetEntry = dateUsersMap.floorEntry(saleTime);
		if (dateSetEntry == null) {
			return Collections.emptySet();
		} else {
			return Sets.filter(dateSetEntry.getValue(), employees::contains);
		}
	}

	/**
	 * Builds one department's date-to-participants map from the attendances that intersect the
	 * calculation interval. Only program employees are queried, so the users seen here are always
	 * program employees.
	 */
	private NavigableMap<Date, Set<User>> fillParticipantsCache(@NotNull DepartmentEntity department) {
		final IntervalCriteria<Date> calculationIntervalCriteria =
				IntervalCriteria.betweenIncludingLower(calculationDateFrom, calculationDateTo);
		final Map<User, ? extends Collection<EmployeeAttendanceEntry>> attendancesByUsers =
				findAttendances(calculationIntervalCriteria, department);
		final NavigableMap<Date, Set<User>> result = new TreeMap<>();

		// With no attendances at all and a type other than cooking place, nothing limits
		// participation, so every program employee gets the full interval.
		if (attendancesByUsers.isEmpty() && program.getIncentiveType() != IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
			programEmployees.forEach(employee -> MapsUtil.append(result,
					calculationDateFrom, calculationDateTo, employee));

		} else {
			for (Map.Entry<User, ? extends Collection<EmployeeAttendanceEntry>> employeeAttendancesEntry
					: attendancesByUsers.entrySet()) {
				final User employee = employeeAttendancesEntry.getKey();
				final Collection<EmployeeAttendanceEntry> attendances = employeeAttendancesEntry.getValue();
				if (program.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
					// All payment strategies of the employee that overlap the interval, flattened
					// into payroll infos.
					final List<PayrollCalculationInfo> calculationInfos =
							paymentTable.getAllByIntersection(employee, calculationDateFrom, calculationDateTo)
									.stream()
									.flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream())
									.collect(Collectors.toList());
					calculationInfos.forEach(payrollCalculationInfo -> {
						final RoleScheduleType scheduleType = payrollCalculationInfo.getScheduleType();
						// A steady-salary info counts over its own dates even without attendance,
						// but only if its role is selected or the employee is listed explicitly;
						// && binds tighter than ||, so the steady-salary check applies to both
						// alternatives.
						if (scheduleType == RoleScheduleType.STEADY_SALARY
								&& (program.getSelectedRoles() != null
									&& program.getSelectedRoles().contains(payrollCalculationInfo.getRole())
								|| program.getEmployees() != null && program.getEmployees().contains(employee))) {
							MapsUtil.append(result, payrollCalculationInfo.getDateFrom(),
									payrollCalculationInfo.getDateTo(), employee);
						}
					});
					// Schedule items are fetched only for employees with attendances, one query
					// per employee.
					if (!attendances.isEmpty()) {
						final Collection<EmployeeScheduleItem> scheduleItems =
								findScheduleItems(calculationIntervalCriteria, department, employee);
						attendances.forEach(attendance -> {
							final List<PayrollCalculationInfo> payrollCalculationInfos =
									getPayrollCalculationInfos(employee, attendance.getDateFrom());
							// A null role interval means the attendance's role does not qualify,
							// so the attendance adds nothing.
							final DateInterval roleInterval = getRoleInterval(attendance, payrollCalculationInfos);
							if (roleInterval != null) {
								final List<DateInterval> cookingPlaceTypeIntervals =
										getCookingPlaceTypeIntervals(attendance, payrollCalculationInfos, scheduleItems);
								cookingPlaceTypeIntervals.forEach(
										cookingPlaceTypeInterval -> {
											final DateInterval intersect =
													roleInterval.intersect(cookingPlaceTypeInterval);
											// Open ends of the overlap fall back to the
											// calculation bounds.
											if (intersect != null) {
												MapsUtil.append(result,
														intersect.getDateFrom() == null
																? calculationDateFrom : intersect.getDateFrom(),
														intersect.getDateTo() == null
																? calculationDateTo : intersect.getDateTo(),
														employee);
											}
										});
							}
						});
					}
				} else {
					// Without an explicit employee list, participation follows the qualifying
					// attendances. With a list, or with an empty attendance collection, the
					// employee is in for the whole interval.
					if (program.getEmployees() == null && !attendances.isEmpty()) {
						attendances.forEach(attendance -> {
							final List<PayrollCalculationInfo> payrollCalculationInfos =
									getPayrollCalculationInfos(employee, attendance.getDateFrom());
							final DateInterval roleInterval = getRoleInterval(attendance, payrollCalculationInfos);
							if (roleInterval != null) {
								MapsUtil.append(result,
										roleInterval.getDateFrom() == null
												? calculationDateFrom : roleInterval.getDateFrom(),
										roleInterval.getDateTo() == null ? calculationDateTo : roleInterval.getDateTo(),
										employee);
							}
						});
					} else {
						MapsUtil.append(result, calculationDateFrom, calculationDateTo, employee);
					}
				}
			}
		}
		return result;

	}

	/**
	 * Returns the attendance's effective interval if it qualifies, otherwise null. Checks in
	 * order: an explicit employee list accepts any role; then a selected effective-or-main role;
	 * then, for cooking place type, missing payment settings still admit the attendance (recorded
	 * for the warning), as does any steady-salary info whose role is selected.
	 */
	private @Nullable DateInterval getRoleInterval(@NotNull EmployeeAttendanceEntry attendance,
			@Nullable List<PayrollCalculationInfo> payrollCalculationInfos) {
		if (program.getEmployees() != null) {
			// we do not check role in this case
			return getEffectiveInterval(attendance);
		}
		final Role role = attendance.getEffectiveRoleOrMainRole();
		if (program.getSelectedRoles() != null && program.getSelectedRoles().contains(role)) {
			return getEffectiveInterval(attendance);
		}
		if (program.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
			if (payrollCalculationInfos == null) {
				noPaymentSettingsWarnerIncluded.add(attendance.getEmployee(), attendance.getDateFrom());
				return getEffectiveInterval(attendance);
			} else {
				if (payrollCalculationInfos.stream()
						.anyMatch(pci ->
							pci.getScheduleType() == RoleScheduleType.STEADY_SALARY
							&& program.getSelectedRoles() != null
							&& program.getSelectedRoles().contains(pci.getRole()))) {
					return getEffectiveInterval(attendance);
				}
			}
		}
		return null;
	}

	/**
	 * For non-cooking types the whole attendance interval is returned. For cooking place type, the
	 * payroll infos are walked in order. A null schedule type adds the attendance and stops.
	 * BYSESSION adds the attendance's overlap with each matching schedule item and goes on. BYTIME
	 * adds the whole attendance and returns at once. Steady salary adds nothing here. For example,
	 * infos [BYSESSION, BYTIME] that both match yield the session overlaps followed by the
	 * attendance interval.
	 */
	private @NotNull List<DateInterval> getCookingPlaceTypeIntervals(
			@NotNull EmployeeAttendanceEntry attendance,
			@Nullable List<PayrollCalculationInfo> payrollCalculationInfos,
			@NotNull Collection<EmployeeScheduleItem> scheduleItems) {
		if (program.getIncentiveType() != IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
			return Collections.singletonList(getEffectiveInterval(attendance));
		}
		// Without payment settings, no cooking place interval exists, so the attendance
		// contributes nothing in fillParticipantsCache.
		if (payrollCalculationInfos == null) {
			// no payment settings found
			return Collections.emptyList();
		}
		final List<DateInterval> result = new ArrayList<>();
		for (PayrollCalculationInfo payrollCalculationInfo : payrollCalculationInfos) {
			final RoleScheduleType scheduleType = payrollCalculationInfo.getScheduleType();
			if (scheduleType == null) {
				result.add(getEffectiveInterval(attendance));
				break;
			}
			switch (scheduleType) {
				case BYSESSION:
					if (doesEntrySatisfy(attendance, payrollCalculationInfo)) {
						for (EmployeeScheduleItem scheduleItem : scheduleItems) {
							if (doesEntrySatisfy(scheduleItem, payrollCalculationInfo)) {
								final DateInterval intersect = getEffectiveInterval(attendance)
										.intersect(scheduleItem.getDateInterval());
								if (intersect != null) {
									result.add(new DateInterval(intersect.getDateFrom(), intersect.getDateTo()));
								}
							}
						}
					}
					break;
				case BYTIME:
					if (doesEntrySatisfy(attendance, payrollCalculationInfo)) {
						result.add(getEffectiveInterval(attendance));
						return result;
					}
					break;
				case STEADY_SALARY:
					// do not account steady salary
					break;
				default:
					// Any schedule type other than the three handled ones fails the calculation
					// with a RestoException.
					throw RestoException.format("Schedule type %s is not supposed to be here", scheduleType.name());
			}
		}
		return result;
	}

	/**
	 * True when the entry's role is covered by the program (any role if employees are listed
	 * explicitly, otherwise its effective-or-main role must be selected) and the info's role
	 * equals the entry's effective role; Objects.equals treats two nulls as equal.
	 */
	private boolean doesEntrySatisfy(EmployeeIntervalEntry intervalEntry,
			PayrollCalculationInfo payrollCalculationInfo) {
		final Set<Role> programRoles = program.getSelectedRoles();
		return (program.getEmployees() != null || programRoles != null
					&& programRoles.contains(intervalEntry.getEffectiveRoleOrMainRole()))
				&& Objects.equals(payrollCalculationInfo.getRole(), intervalEntry.getEffectiveRole());
	}

	private @NotNull Map<User, ? extends Collection<EmployeeAttendanceEntry>> findAttendances(
			@NotNull IntervalCriteria<Date> saleTimeCriteria, @NotNull DepartmentEntity department) {
		return attendanceDao.getAllThatIntersects(department, programEmployees, saleTimeCriteria);
	}

	/**
	 * The end falls back from dateTo, to the personal session end, to a fixed span after the
	 * start. For example, a 10:00 Monday start with neither end gives 10:00 Wednesday. dateFrom
	 * must be non-null for this last case.
	 */
	private DateInterval getEffectiveInterval(EmployeeAttendanceEntry attendanceEntry) {
		final Date dateTo;
		if (attendanceEntry.getDateTo() != null) {
			dateTo = attendanceEntry.getDateTo();
		} else if (attendanceEntry.getPersonalSessionEnd() != null) {
			dateTo = attendanceEntry.getPersonalSessionEnd();
		} else {
			// two days after the start
			dateTo = new Date(attendanceEntry.getDateFrom().getTime() + 172800000L);
		}
		return new DateInterval(attendanceEntry.getDateFrom(), dateTo);
	}

	/**
	 * Called for Cooking place type only
	 */
	private Collection<EmployeeScheduleItem> findScheduleItems(IntervalCriteria<Date> saleTimeCriteria,
			@NotNull DepartmentEntity sessionDepartment,
			@NotNull User employee) {
		// Items for one employee at this department that intersect the calculation interval.
		return scheduleItemDao.getAllThatIntersects
				(sessionDepartment,
				employee
				, saleTimeCriteria
				);
	}

	/**
	 * @return payment info entries, taking into account may be multiple entries per day,
	 * like in Cooking Place type incentive
	 */
	private @Nullable List<PayrollCalculationInfo> getPayrollCalculationInfos(User user, Date saleTime) {
		// Sale times are cut to the day, so all sales on one day share a cache key. A strategy
		// cached for an earlier day is reused while its dateTo is after saleDay; otherwise it is
		// loaded through PayrollCalculation.
		final Date saleDay = DateUtils.truncateToDay(saleTime);
		final NavigableMap<Date, PaymentStrategy> userPaymentStrategies =
				cachePaymentStrategy.computeIfAbsent(user, u -> new TreeMap<>());
		final Map.Entry<Date, PaymentStrategy> paymentStrategyEntry = userPaymentStrategies.floorEntry(saleDay);
		final PaymentStrategy paymentStrategy;
		if (paymentStrategyEntry != null
				&& !DateUtils.isBeforeOrEqual(paymentStrategyEntry.getValue().getDateTo(), saleDay)) {
			paymentStrategy = paymentStrategyEntry.getValue();
		} else {
			paymentStrategy = PayrollCalculation.getPaymentSettings(paymentTable, user, saleDay);
		}
		// A missing strategy is not cached, so later lookups for that day query again.
		if (paymentStrategy == null) {
			return null;
		}
		// Storing under saleDay lets further sales that day hit directly; the infos are derived
		// once per strategy.
		userPaymentStrategies.put(saleDay, paymentStrategy);

		return cachePayrollCalculationInfos
				.computeIfAbsent(paymentStrategy, PayrollCalculationInfoImpl::extractFrom);
	}

	/**
	 * Gathers users and dates under one message header and writes them as a single log entry.
	 */
	private static class NoPaymentSettingsWarner {

		private @Nullable Multimap<User, Date> datesByUsers;
		private final @NotNull IncentiveProgram program;
		private final @NotNull String header;

		NoPaymentSettingsWarner(@NotNull IncentiveProgram program, @NotNull String header) {
			this.program = program;
			this.header = header;
		}

		/**
		 * Created on first use; duplicate dates are kept here and removed at log time.
		 */
		public void add(@NotNull User employee, @NotNull Date dateTime) {
			if (datesByUsers == null) {
				datesByUsers = ArrayListMultimap.create();
			}
			datesByUsers.put(employee, dateTime);
		}

		public void log() {
			// Nothing is logged, and the counter is not advanced, when no dates were added.
			if (datesByUsers == null || datesByUsers.isEmpty()) {
				return;
			}
			// The count is shared per header by all instances in the invocation; the first
			// MAX_SPAM writes go to DEBUG, and later ones to TRACE.
			final int count = cacheNoPaymentSettingsWarnerSpam.merge(header, 1, Integer::sum);
			final Level logLevel = count <= MAX_SPAM ? Level.DEBUG : Level.TRACE;
			if (LOG.isEnabledFor(logLevel)) {
				final StringBuilder sb = new StringBuilder();
				sb.append(String.format("%s %s:", header, program));
				datesByUsers.keySet().stream()
						.sorted((u1, u2) -> u1.getName().compareToIgnoreCase(u2.getName()))
						.forEach(user -> {
							sb.append(String.format("%n%s: ", user));
							final List<Date> dates = datesByUsers.get(user).stream().distinct()
									.sorted(Ordering.natural()).collect(Collectors.toList());
							// Fewer than 10 distinct dates are listed one by one. Otherwise only
							// the range is shown, for example 12 dates give "first - last
							// (distinct dates in total: 12)".
							if (dates.size() < 10) {
								sb.append(String.join(", ",
												dates.stream()
												.map(DateUtils.DATETIME_FORMAT_WITH_SECONDS::format)
												.collect(Collectors.toList())));
							} else {
								sb.append(String.format("%s - %s (distinct dates in total: %d)",
										DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(dates.get(0)),
										DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(dates.get(dates.size() - 1)),
										dates.size()));
							}
						});
				LOG.log(logLevel, sb.toString());
			}
			// Exactly at the MAX_SPAM-th write, a notice says further output goes to trace; since
			// the count only grows, it appears once per header per invocation.
			if (count == MAX_SPAM) {
				LOG.debug.format("%s (only first %d entries shown, see trace log for details)",
						header, MAX_SPAM);
			}
		}
	}
}
