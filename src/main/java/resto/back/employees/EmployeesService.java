/*
 * Exposes, as static remote operations, the back-office handling of staff: schedule types, roles,
 * payment strategies, attendance and schedule items, penalties and bonuses, advances, salary
 * postings and reference types. Nothing is kept between calls except the logger; each method
 * fetches its collaborators, such as EntityManager, PaymentTable, the DAOs and PayrollCalculation,
 * from RestoServiceLocator as it runs. Most writes persist the change first and then fire a
 * BackEvents or FrontEvents notification. Schedule items are changed by deleting and re-adding
 * through one private path that saves the item and passes it to PayrollCalculation, while
 * attendance and penalty or bonus writes go through EmployeeHelper.
 */
package resto.back.employees;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingService;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PaymentStrategyGroupApplier;
import resto.back.employees.payroll.Payroll;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.employees.payroll.RoleScheduleTypeChangeHandler;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.BackEvents;
import resto.event.FrontEvents;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

import static resto.back.employees.PenaltyOrBonusCancelEvent.EMPLOYEE;
import static resto.back.employees.PenaltyOrBonusCancelEvent.PENALTY_DATE;
import static resto.back.employees.PenaltyOrBonusTransaction.COUNTERAGENT;
import static resto.back.employees.PenaltyOrBonusTransaction.DEPARTMENT;
import static resto.back.employees.PenaltyOrBonusTransaction.TYPE;
import static resto.index.IntervalCriteria.betweenExclusive;
import static resto.index.IntervalCriteria.betweenIncludingHigher;
import static resto.index.IntervalCriteria.betweenIncludingLower;
import static resto.utils.DateUtils.isBetweenIncludingLower;

@RemoteService(name = "employees")
public class EmployeesService {

    /**
     * Shared logger. The trace messages below are built only after isTraceEnabled is checked, so
     * their String.format calls cost nothing when tracing is off.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Creates new schedule type.
     *
     * @param timetable new timetable.
     * @return saved session timetable.
     */
    @Op
    public static ScheduleType addSessionTimetable(@Arg("product") ByValue<ScheduleType> timetable) {
        final ScheduleType newTimetable = EntityUtil.saveEntity(timetable);
        // The event receives the instance returned by saveEntity, not the incoming ByValue
        // wrapper, so listeners see the persisted entity.
        BackEvents.fireScheduleTypeCreated(newTimetable);
        return newTimetable;
    }

    /**
     * Marks schedule type as deleted.
     */
    @Op
    public static void deleteSessionTimetable(@Arg("timetable") ScheduleType timetable) {
        timetable.markDeleted();
        // The record stays in place with a deleted mark. The true flag tells listeners this is a
        // deletion, and undeleteSessionTimetable fires the same event with false.
        BackEvents.fireScheduleTypeDeleted(timetable, true);
    }

    /**
     * Restores deleting of schedule type.
     */
    @Op
    public static void undeleteSessionTimetable(@Arg("timetable") ScheduleType timetable) {
        timetable.setDeleted(false);
        // Same event as deletion with the flag reversed, so one listener can handle both
        // directions.
        BackEvents.fireScheduleTypeDeleted(timetable, false);
    }

    /**
     * Updates schedule type.
     */
    @Op
    public static void updateSessionTimetable(@Arg("product") ByValue<ScheduleType> timetable) {
        EntityUtil.updateEntity(timetable);
        // value() is read after updateEntity has applied the incoming state, so the event carries
        // the updated schedule type.
        BackEvents.fireScheduleTypeUpdated(timetable.value());
    }

    /**
     * Updates role.
     * <br/>If the role's schedule type changes, every not deleted user is handled by {@link RoleScheduleTypeChangeHandler}.
     */
    @Op
    public static void updateRole(@Arg("role") ByValue<Role> role) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Role updatedRole = role.value();
        // Stored state of the role before this update. It is the only source of the old schedule
        // type, so a missing original aborts the whole update before anything is changed.
        final Role originalRole = EntityUtil.getOriginalEntity(role);
        if (originalRole == null) {
            throw RestoException.format("Could not find original role with id %s.", role.value().getId());
        }
        RoleScheduleType oldSchedule = originalRole.getScheduleType();
        RoleScheduleType newSchedule = updatedRole.getScheduleType();

        // Compared by reference. Users are handed to the handler only when the schedule type
        // changes, and this happens before updateEntity writes the new role, while the handler
        // already holds both the original and the updated role.
        if (oldSchedule != newSchedule) {
            RoleScheduleTypeChangeHandler scheduleTypeChangeHandler = new RoleScheduleTypeChangeHandler(originalRole, updatedRole);
            // One handler instance, built from both roles, is reused across the loop.
            List<User> users = em.getAllNotDeletedCopy(User.class);
            for (User user : users) {
                scheduleTypeChangeHandler.handle(user);
            }
        }

        // Persisting the role and firing the event come last, after every user has been passed to
        // the handler.
        EntityUtil.updateEntity(role);
        BackEvents.fireRoleUpdated(updatedRole);
    }

    /**
     * Creates new role.
     *
     * @param role new role.
     * @return saved role.
     */
    @Op
    public static Role addRole(@Arg("role") ByValue<Role> role) {
        final Role newRole = EntityUtil.saveEntity(role);
        BackEvents.fireRoleCreated(newRole);
        return newRole;
    }

    /**
     * Marks role as deleted.
     * <br/>Fails if some not deleted user has this role.
     */
    @Op
    public static void deleteRole(@Arg("role") @NotNull Role role) {

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Deletion is refused at the first not deleted user holding the role either as main role
        // or within the roles set. A user whose roles set is null is checked by main role alone,
        // and deleted users never block deletion.
        for (User user : entityManager.getAllNotDeletedCopy(User.class)) {
            final Set<Role> roles = user.getRoles();
            if (role.equals(user.getMainRole()) || (roles != null && roles.contains(role))) {
                throw DisplayableException.error(RestoServerErrors.Role_cant_be_deleted_because_it_has_related_users, role.getName());
            }
        }

        // Reached only when no not deleted user matched, so the role is not marked deleted while
        // still assigned to such a user.
        role.markDeleted();
        BackEvents.fireRoleDeleted(role, true);
    }

    /**
     * Restores deleting of role.
     */
    @Op
    public static void undeleteRole(@Arg("role") Role role) {
        role.setDeleted(false);
        BackEvents.fireRoleDeleted(role, false);
    }

    @SuppressWarnings("TypeMayBeWeakened")
    @Op
    @NotTransacted
    public static Collection<PaymentStrategy> getPaymentStrategiesHistory(@Arg("user") Guid userId) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Resolves the user by id through getStrict, then returns what PaymentTable.getAll gives
        // for that user, with no date filter applied here.
        final User user = em.getStrict(User.class, userId);

        final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        return paymentTable.getAll(user);
    }

    @SuppressWarnings("TypeMayBeWeakened")
    @Op
    @NotTransacted
    public static Collection<PaymentStrategy> getPaymentStrategies(@Arg("date") Date date, @Arg("users") Collection<User> users) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A date outside the EntityManager's period yields an empty list before PaymentTable is
        // touched.
        if (!em.isInPeriod(date)) {
            return Collections.emptyList();
        }

        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        // transform is lazy; each user is looked up once, when the filtered view is copied into
        // the new ArrayList below. Users with no strategy on the date map to null and are dropped,
        // so the result can be shorter than users and does not show which users were missing.
        Iterable<PaymentStrategy> paymentStrategies = Iterables.transform(users, user -> paymentTable.getByDate(user, date));
        return Lists.newArrayList(Iterables.filter(paymentStrategies, Predicates.notNull()));
    }


    @SuppressWarnings("TypeMayBeWeakened")
    @Op
    @NotTransacted
    public static Map<User, PaymentStrategy> getPaymentStrategiesForDepartment(@Arg("date") @NotNull Date date,
                                                                               @Arg("department") @NotNull DepartmentEntity department) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Same period guard as getPaymentStrategies, returning an empty map instead.
        if (!em.isInPeriod(date)) {
            return Collections.emptyMap();
        }

        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);

        // Filters every user-to-strategy pair valid on the date. A user assigned to the department
        // is kept when the strategy names no salary department or names this one; a user not
        // assigned is kept only when the salary department is this one. Example: an unassigned
        // user whose strategy points at this department is included, while an assigned user whose
        // strategy points elsewhere is not. filterEntries gives a live view, so it is copied into
        // a LinkedHashMap that keeps the view's iteration order.
        final Map<User, PaymentStrategy> paymentStrategies = new LinkedHashMap<>(
                Maps.filterEntries(paymentTable.getAllByDate(date), entry -> {
                    final DepartmentEntity salaryDepartment = entry.getValue().getSalaryDepartment();
                    return entry.getKey().isAssignedToDepartment(department)
                            ? salaryDepartment == null || salaryDepartment.equals(department)
                            : Objects.equals(salaryDepartment, department);
                })
        );
        return paymentStrategies;
    }

    @Op
    public static void setPaymentStrategies(@Arg("strategies") @NotNull List<PaymentStrategy> strategies) {
        // Nothing to validate or store for an empty list; the Optional.get() calls below also
        // depend on every group holding at least one strategy.
        if (strategies.isEmpty()) {
            return;
        }
        // Sorting before groupingBy matters: the grouping's list collector keeps encounter order,
        // so each employee's strategies end up ordered by dateFrom for the gap check.
        final Map<User, List<PaymentStrategy>> groupedStrategies = strategies.stream()
                .sorted((o1, o2) -> o1.getDateFrom().compareTo(o2.getDateFrom()))
                .collect(Collectors.groupingBy(PaymentStrategy::getEmployee));

        for (Map.Entry<User, List<PaymentStrategy>> entry : groupedStrategies.entrySet()) {
            // Copy of the group; the check below only reads it.
            final List<PaymentStrategy> employeeStrategies = entry.getValue().stream().collect(Collectors.toList());
            // Consecutive strategies must touch exactly, each dateFrom equal to the previous
            // dateTo. Example: day 1 to day 10 followed by day 10 to day 20 passes; day 1 to 10
            // followed by day 11 to 20 leaves a gap, day 1 to 10 followed by day 9 to 20 overlaps,
            // and both throw.
            for (int i = 0; i < employeeStrategies.size() - 1; i++) {
                final PaymentStrategy cur = employeeStrategies.get(i);
                final PaymentStrategy next = employeeStrategies.get(i + 1);
                if (!next.getDateFrom().equals(cur.getDateTo())) {
                    throw RestoException.format("Date intervals of payment strategies cannot have gaps: %s", employeeStrategies);
                }
            }
        }

        // Every employee's list has passed the gap check before this loop starts, so a gap for one
        // employee stops the call before any strategy is deleted or written.
        final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        for (Map.Entry<User, List<PaymentStrategy>> entry : groupedStrategies.entrySet()) {
            final User employee = entry.getKey();
            // Bounds of the whole incoming block for this employee: earliest dateFrom and latest
            // dateTo.
            final Date minDateFrom = entry.getValue().stream().map(PaymentStrategy::getDateFrom).min((o1, o2) -> o1.compareTo(o2)).get();
            final Date maxDateTo = entry.getValue().stream().map(PaymentStrategy::getDateTo).max((o1, o2) -> o1.compareTo(o2)).get();

            // existing strategies lying entirely inside the new interval are removed
            final List<Guid> middleItemsToDelete = paymentTable.getAllByIntersection(employee, minDateFrom, maxDateTo)
                    .stream()
                    .filter(ps -> ps.getDateFrom().equals(minDateFrom) || ps.getDateFrom().after(minDateFrom))
                    .filter(ps -> ps.getDateTo().equals(maxDateTo) || ps.getDateTo().before(maxDateTo))
                    .map(PaymentStrategy::getId)
                    .collect(Collectors.toList());

            // Ends count as inside, so an existing strategy starting exactly at minDateFrom or
            // ending exactly at maxDateTo is deleted too; strategies that only partly overlap the
            // block are not deleted here.
            for (Guid id : middleItemsToDelete) {
                paymentTable.deleteItem(id, true);
            }

            entry.getValue().stream().forEach(ps -> {
                // dateTo moves to midnight of the first day of the following month, capped by the
                // block's maxDateTo. Example: a dateTo on day 15 of a month becomes day 1 of the
                // next month, unless maxDateTo is earlier, in which case maxDateTo is used. A
                // dateTo already on day 1 also moves forward a month.
                final Date firstDayOfNextMonth = DateUtils.toStartOfTheDay(new LocalDate(ps.getDateTo()).withDayOfMonth(1).plusMonths(1).toDate());
                final Date correctedDateTo = DateUtils.min(firstDayOfNextMonth, maxDateTo);

                ps.setDateTo(correctedDateTo);
                // Each strategy is stored through EmployeeHelper only after its dateTo has been
                // corrected, in dateFrom order.
                EmployeeHelper.setPaymentStrategy(ps);
            });
        }
    }

    @Op
    public static void groupedUpdatePaymentStrategies(@Arg("employees") @NotNull Set<User> employees,
                                                      @Arg("dateFrom") @NotNull Date dateFrom,
                                                      @Arg("strategyItemsToSave") @NotNull List<PaymentStrategyItemsToSave> strategyItemsToSave,
                                                      @Arg("excludedRoles") @NotNull Set<Role> excludedRoles) {
        // All grouped logic lives in PaymentStrategyGroupApplier; this operation only builds it
        // from the arguments and runs doApply.
        new PaymentStrategyGroupApplier(employees, dateFrom, strategyItemsToSave, excludedRoles).doApply();
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeAttendanceEntry> getAllAttendanceEntriesByIntersection(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo) {
        final EmployeeAttendanceEntriesDao dao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        // Entries of every employee intersecting the range built by betweenExclusive, unlike
        // getAllAttendanceEntries, which selects by start and end dates.
        return dao.getAllThatIntersects(betweenExclusive(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeAttendanceEntry> getEmployeeAttendanceEntriesByIntersection(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("employee") User employee) {
        final EmployeeAttendanceEntriesDao dao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        // Per-employee form of the intersection query above, using the DAO's Copy variant.
        return dao.getAllThatIntersectsCopy(employee, betweenExclusive(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    public static Collection<EmployeeAttendanceEntry> getAllAttendanceEntries(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("includeAll") Boolean includeAll) {
        // A null includeAll counts as false and falls through to the start-date-only query at the
        // end.
        if (includeAll != null && includeAll) {
            // First set: entries whose dateFrom lies in the range built by betweenIncludingLower.
            // Their ids are remembered so the second set adds no duplicates.
            Collection<EmployeeAttendanceEntry> listFrom = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class).getAllByDateFrom(betweenIncludingLower(dateFrom, dateTo));
            Set<Guid> guids = new HashSet<>();

            Date maxDateTo = null;
            for(EmployeeAttendanceEntry entry : listFrom) {
                guids.add(entry.getId());

                // An entry with no dateTo is treated as ending now, so open entries stretch
                // maxDateTo to the current time. tmpDate is never null, so the first entry sets
                // maxDateTo and later ones replace it only when they end later.
                Date tmpDate = entry.getDateTo() != null ? entry.getDateTo() : new Date();
                if((maxDateTo == null) || ((tmpDate != null) && (maxDateTo.before(tmpDate))))
                    maxDateTo = tmpDate;
            }

            // Second set: entries whose dateTo lies in the same range, which brings in entries
            // that started before dateFrom.
            Collection<EmployeeAttendanceEntry> listTo = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class).getAllByDateTo(betweenIncludingLower(dateFrom, dateTo));

            for(EmployeeAttendanceEntry entry : listTo)
                if(!guids.contains(entry.getId()))
                    listFrom.add(entry);

            // Third set: when some first-set entry ends after dateTo, entries starting between
            // dateTo and that latest end are appended. Example: a range of 09:00 to 18:00 with a
            // first-set entry ending at 22:00 also pulls in entries starting after 18:00 up to
            // 22:00. With an empty first set maxDateTo stays null and this step is skipped.
            if((maxDateTo != null) && (dateTo.before(maxDateTo)))
            {
                listFrom.addAll(RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class).getAllByDateFrom(betweenIncludingHigher(dateTo, maxDateTo)));
            }

            return listFrom;
        }

        // Default path: only entries whose start lies in the range.
        return RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class).getAllByDateFrom(betweenIncludingLower(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    public static Collection<EmployeeAttendanceEntry> getAllAttendanceEntriesByEmployee(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("employee") User employee) {
        // Same start-date selection as the default path of getAllAttendanceEntries, limited to one
        // employee.
        return RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class).getAllByDateFrom(employee, betweenIncludingLower(dateFrom, dateTo));
    }

    public static Collection<EmployeeScheduleItem> getScheduleItemsForDepartment(
            @Arg("department") DepartmentEntity department,
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo) {
        // Fetches every schedule item starting in the range and filters by department in memory;
        // items with no department are dropped, because equals is called on the given department.
        return RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(betweenIncludingLower(dateFrom, dateTo)).stream()
                .filter((i) -> department.equals(i.getDepartment()))
                .collect(Collectors.toList());
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeScheduleItem> getAllScheduleItems(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo) {
        return RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(betweenIncludingLower(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Collection<EmployeeScheduleItem> getAllScheduleItemsByEmployee(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("employee") User employee) {
        return RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(employee, betweenIncludingLower(dateFrom, dateTo));
    }

    @Op
    @UsesDB
    public static Collection<EmployeeScheduleItem> getAllScheduleItemsByEmployees(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("employees") Collection<User> employees) {
        // Start-date selection for a whole set of employees in one DAO call.
        return RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(employees, betweenIncludingLower(dateFrom, dateTo));
    }

    /**
     * Возвращает активные в этот момент и скоро активизирующиеся рабочие смены для всех работников
     *
     * @param date                дата для проверки
     * @param includeNearestFuture флаг, включения будущих ближайших смен в период 60 минут
     * @return Мапа (работник -> его смены, пересекающиеся с периодом поиска)
     */
    public static Map<User, Collection<EmployeeScheduleItem>> getActiveSchedules(Date date, boolean includeNearestFuture) {
        // The date must lie in the EntityManager's period. The employee set comes from the
        // schedule item DAO, so only employees it returns can appear as keys.
        RestoServiceLocator.get(EntityManager.class).assertDateInPeriod(date);
        return getActiveSchedulesFor(RestoServiceLocator.get(EmployeeScheduleItemDao.class).getEmployees(), date, includeNearestFuture);
    }

    /**
     * Возвращает активные в этот момент и скоро активизирующиеся рабочие смены для рабочих из переданного
     * списка users
     *
     * @param users               список пользователей
     * @param date                дата для проверки
     * @param includeNearestFuture флаг, включения будущих ближайших смен в период 60 минут
     * @return Мапа (работник -> его смены, пересекающиеся с периодом поиска)
     */
    public static Map<User, Collection<EmployeeScheduleItem>> getActiveSchedulesFor(Collection<User> users, Date date, boolean includeNearestFuture) {
        RestoServiceLocator.get(EntityManager.class).assertDateInPeriod(date);

        final Map<User, Collection<EmployeeScheduleItem>> r = Maps.newHashMap();
        // With includeNearestFuture the window runs 60 minutes ahead: a date of 12:00 searches
        // from 12:00 to 13:00. Without it both ends are the same instant.
        final Date endDate = includeNearestFuture ? new DateTime(date).plusMinutes(60).toDate() : date;
        final IntervalCriteria<Date> searchInterval = betweenExclusive(date, endDate);

        // Every user passed in becomes a key, since put runs for each one, so a user with no
        // intersecting items is still present in the map.
        for (User user : users) {
            Collection<EmployeeScheduleItem> items = RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllThatIntersectsCopy(user, searchInterval);
            r.put(user, items);
        }

        return r;
    }

    @Op
    @Nullable
    public static AttendanceType getDefaultAttendanceTypeFor(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("employee") User employee) {
        EmployeeScheduleItemDao dao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);
        // Schedule items of the employee intersecting the interval built by betweenExclusive.
        Collection<EmployeeScheduleItem> scheduleItems = dao.getAllThatIntersectsCopy(employee, betweenExclusive(dateFrom, dateTo));

        if (!scheduleItems.isEmpty()) {
            // Only the first intersecting item is consulted, and only its schedule type's default;
            // when that default is null the search falls back to the attendance types below.
            AttendanceType type = CollectionsUtil.firstOf(scheduleItems)
                    .getScheduleType()
                    .getDefaultAttendanceType();

            if (type != null)
                return type;
        }

        final List<AttendanceType> types = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(AttendanceType.class);
        // Fallback order: the first not deleted attendance type flagged as system, else the first
        // not deleted type in list order, else null when none exist.
        for (AttendanceType type : types) {
            if (type.getSystem())
                return type;
        }

        return types.isEmpty() ? null : types.get(0);
    }

    @Nullable
    public static AttendanceType getDefaultAttendanceType(@NotNull EmployeeAttendanceEntry at) {
        // An entry with no end is treated as one day long: a start at 10:00 gives an end at 10:00
        // the next day, and that interval is used to find the default type.
        final Date dateTo = at.getDateTo() == null ? DateUtils.toDate(DateUtils.toLocalDateTime(at.getDateFrom()).plusDays(1)) : at.getDateTo();
        return getDefaultAttendanceTypeFor(at.getDateFrom(), dateTo, at.getEmployee());
    }

    /**
     * Updates attendance entry.
     *
     * @param id                  id of the attendance entry to update
     * @return updated or newly created attendance entry
     */
    @SuppressWarnings("SameReturnValue")
    @Op(waitFlush = true)
    @VisibleForFront(usedImplicitly = true, impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static EmployeeAttendanceEntry updateAttendanceEntry(
            @Arg("id") Guid id,
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("comment") String comment,
            @Arg("attendanceTypeId") @Nullable Guid attendanceTypeId,
            @Arg("department") DepartmentEntity department,
            @Arg("role") @Nullable Role role,
            @Arg("confirmedManually") boolean confirmedManually
    ) {
        // The remote form has no personal session dates, so both are passed as null and the stored
        // personal start and end are left untouched.
        return updateAttendanceEntry(id, dateFrom, dateTo, null, null, comment, attendanceTypeId, department, role, confirmedManually);
    }

    @Transactional
    public static EmployeeAttendanceEntry updateAttendanceEntry(
            Guid id,
            @NotNull Date dateFrom,
            Date dateTo,
            @Nullable Date personalDateFrom,
            @Nullable Date personalDateTo,
            String comment,
            @Nullable Guid attendanceTypeId,
            DepartmentEntity department,
            @Nullable Role role,
            boolean confirmedManually
    ) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The entry must exist; its old dates are captured before any change so the event at the
        // end can report the interval it moved from.
        final EmployeeAttendanceEntry oldEntry = em.getStrict(EmployeeAttendanceEntry.class, id);
        final Date oldFrom = oldEntry.getDateFrom();
        final Date oldTo = oldEntry.getDateTo();
        // A null attendanceTypeId clears the type on the entry, while a non-null id must resolve
        // through getStrict to an AttendanceType.
        final AttendanceType attendanceType = attendanceTypeId == null ? null : em.getStrict(AttendanceType.class, attendanceTypeId);
        // Keeping the department updates the entry in place; a different department replaces the
        // entry with a new one.
        if (department.equals(oldEntry.getDepartment())) {
            // не меняем заведение - просто обновляем данные и пересчитываем

            EmployeeHelper.assertDateInSalaryClosingPeriod(oldEntry.getDateFrom());
            // The salary closing check runs on both the old and the new start date, so it covers
            // where the entry was and where it goes.
            EmployeeHelper.assertDateInSalaryClosingPeriod(dateFrom);
            // All setters are grouped in one runWithRecompute call; personal start and end are
            // overwritten only when supplied.
            oldEntry.runWithRecompute(() -> {
                oldEntry.setAttendanceType(attendanceType);
                oldEntry.setDates(dateFrom, dateTo);
                if (personalDateFrom != null) {
                    oldEntry.setPersonalSessionStart(personalDateFrom);
                }
                if (personalDateTo != null) {
                    oldEntry.setPersonalSessionEnd(personalDateTo);
                }
                oldEntry.setComment(comment);
                oldEntry.setDepartment(department);
                oldEntry.setRole(role);
                oldEntry.setConfirmedManually(confirmedManually);
            });

            // The event carries the old start and end together with the updated entry.
            BackEvents.fireAttendanceEntryUpdated(oldFrom, oldTo, oldEntry);
            return oldEntry;
        } else {
            // если заведение меняется, то нужно удалить старую запись посещаемости и создать в другом заведении

            EmployeeHelper.deleteAttendanceEntry(id, false);

            // The old entry has been deleted through EmployeeHelper before this new entry is built
            // for the same employee in the new department, so callers should take the returned
            // entry.
            final EmployeeAttendanceEntry newEntry = new EmployeeAttendanceEntry(dateFrom, dateTo, oldEntry.getEmployee(), role, department);
            // restoreSalaryDepartment runs on the fresh entry before personal dates, type and
            // comment are set and before it is added.
            EmployeeHelper.restoreSalaryDepartment(newEntry);

            if (personalDateFrom != null) {
                newEntry.setPersonalSessionStart(personalDateFrom);
            }
            if (personalDateTo != null) {
                newEntry.setPersonalSessionEnd(personalDateTo);
            }

            newEntry.setAttendanceType(attendanceType);
            newEntry.setComment(comment);

            // Added with false here, where the remote addAttendanceEntry passes true; the delete
            // above was likewise called with false.
            EmployeeHelper.addAttendanceEntry(newEntry, false);

            // The event reports the old interval together with the replacement entry.
            BackEvents.fireAttendanceEntryUpdated(oldFrom, oldTo, newEntry);

            return newEntry;
        }
    }

    @SuppressWarnings("SameReturnValue")
    @Op(waitFlush = true)
    @VisibleForFront(usedImplicitly = true, impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static void deleteAttendanceEntry(@Arg("attendanceEntryId") Guid attendanceEntryId) {
        // Remote deletion passes true to EmployeeHelper, where the department-changing update
        // passes false.
        EmployeeHelper.deleteAttendanceEntry(attendanceEntryId, true);
    }

    /**
     * Creates attendance entry.
     */
    @SuppressWarnings("SameReturnValue")
    @Op(waitFlush = true)
    @VisibleForFront(usedImplicitly = true, impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static void addAttendanceEntry(@Arg("attendanceEntry") EmployeeAttendanceEntry attendanceEntry) {
        // The salary department is restored on the incoming entry before it is added, the same
        // order the schedule item paths use.
        EmployeeHelper.restoreSalaryDepartment(attendanceEntry);
        EmployeeHelper.addAttendanceEntry(attendanceEntry, true);
    }

    @Op(waitFlush = true)
    public static void deleteScheduleItems(@Arg("delete") @NotNull Collection<Guid> delete) {
        for (Guid id : delete) {
            deleteScheduleItem(id);
        }
    }

    @Op(waitFlush = true)
    public static void deleteScheduleItem(@Arg("id") Guid id) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);

        // удаление
        EmployeeScheduleItem oldItem = entityManager.get(EmployeeScheduleItem.class, id);
        // Uses get rather than getStrict, so an unknown id is ignored, which lets
        // addOrUpdateScheduleItems call this for items that are not stored yet.
        if (oldItem != null) {
            // The item's start date must pass the salary closing check before PayrollCalculation
            // removes it and the front is notified.
            EmployeeHelper.assertDateInSalaryClosingPeriod(oldItem.getDateFrom());
            calculationService.deleteScheduleItem(oldItem);
            FrontEvents.fireScheduleItemDeleted(oldItem);
        }
    }

    @Op(waitFlush = true)
    public static void addOrUpdateScheduleItems(@Arg("items") @NotNull Map<EmployeeScheduleItem, Boolean> items) {
        // Each entry is replaced under its own id: deleteScheduleItem does nothing for an id not
        // yet stored, then addScheduleItem recreates the item, with the map value deciding whether
        // an attendance entry is created too.
        for (Map.Entry<EmployeeScheduleItem, Boolean> entry : items.entrySet()) {
            final EmployeeScheduleItem item = entry.getKey();
            final boolean createAttendance = entry.getValue();
            deleteScheduleItem(item.getId());
            addScheduleItem(
                    item.getId(),
                    item.getScheduleType(),
                    item.getEmployee(),
                    item.getDateFrom(),
                    item.getDateTo(),
                    item.getRole(),
                    item.getNonPaidMinutes(),
                    item.getDepartment(),
                    createAttendance
            );
        }
    }

    /**
     * Создаёт новый элемент расписания пользователя и пересчитывает начисления по нему.
     *
     * @param itemId          id of the new schedule item
     * @param scheduleType    schedule type
     * @param user            user to be scheduled
     * @param dateFrom        start of session
     * @param dateTo          end of session
     * @param role            role that was set for this session
     * @param nonPaidMinutes  minutes that was not paid
     * @param department      department for record in schedule
     * @param createAttendance if true, an attendance entry is created from the schedule item
     */
    @Op(waitFlush = true)
    public static EmployeeScheduleItem addScheduleItem(
            @Arg("itemId") @NotNull Guid itemId,
            @Arg("type") @NotNull ScheduleType scheduleType,
            @Arg("user") @NotNull User user,
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo") @NotNull Date dateTo,
            @Arg("role") @Nullable Role role,
            @Arg("nonPaidMinutes") int nonPaidMinutes,
            @Arg("department") @NotNull DepartmentEntity department,
            @Arg("createAttendance") boolean createAttendance
    ) {
        // Inputs are traced only when trace logging is enabled.
        if (LOG.isTraceEnabled()) {
            LOG.trace("will create schedule item for");
            LOG.trace(String.format("user: %s", user));
            LOG.trace(String.format("type: %s", scheduleType));
            LOG.trace(String.format("dates: %s", new DateInterval(dateFrom, dateTo)));
            LOG.trace(String.format("nonPaidMinutes: %s", nonPaidMinutes));
        }

        // Built in memory under the caller's id; it is not saved until the private addScheduleItem
        // at the end.
        final EmployeeScheduleItem scheduleItem = new EmployeeScheduleItem(
                itemId, user, scheduleType, dateFrom, dateTo, role, nonPaidMinutes, department
        );
        EmployeeHelper.restoreSalaryDepartment(scheduleItem);

        // When createAttendance is set, an attendance entry derived from the schedule item is
        // added before the schedule item itself goes through the period checks and is saved.
        if (createAttendance) {
            // сами создаём данные о посещаемости
            final EmployeeAttendanceEntry entry = new EmployeeAttendanceEntry(scheduleItem);
            addAttendanceEntry(entry);
        }

        // Shared tail with addScheduleItemByType: period checks, save, payroll processing and the
        // front event.
        return addScheduleItem(scheduleItem);
    }

    @Op(waitFlush = true)
    public static EmployeeScheduleItem addScheduleItemByType(
            @Arg("itemId") Guid itemId,
            @Arg("type") ScheduleType scheduleType,
            @Arg("user") User user,
            @Arg("scheduleDate") DateInfo scheduleDate,
            @Arg("department") @NotNull DepartmentEntity department,
            @Arg("createAttendance") boolean createAttendance
    ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("will create schedule item for");
            LOG.trace(String.format("user=%s", user));
            LOG.trace(String.format("type=%s", scheduleType));
        }

        // This constructor receives the schedule type and the local date of scheduleDate instead
        // of explicit start and end times.
        final EmployeeScheduleItem scheduleItem = new EmployeeScheduleItem(
                itemId, user, scheduleType, scheduleDate.toLocalDate(), department
        );
        EmployeeHelper.restoreSalaryDepartment(scheduleItem);

        if (createAttendance) {
            // сами создаём данные о посещаемости
            final EmployeeAttendanceEntry entry = new EmployeeAttendanceEntry(scheduleItem);
            addAttendanceEntry(entry);
        }

        return addScheduleItem(scheduleItem);
    }

    private static EmployeeScheduleItem addScheduleItem(@NotNull EmployeeScheduleItem scheduleItem) {
        // проверка даты
        RestoServiceLocator.get(EntityManager.class).assertDateInPeriod(scheduleItem.getDateFrom());
        // Both the EntityManager period check and the salary closing check use the item's start
        // date, and both run before save, so a rejected date stops the call before the item is
        // saved.
        EmployeeHelper.assertDateInSalaryClosingPeriod(scheduleItem.getDateFrom());

        scheduleItem.save();

        final PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
        // Payroll processing runs on the saved item and is given the current time.
        calculationService.processUpdatedScheduleItem(scheduleItem, new Date(), true);

        // The front is notified only after payroll processing has finished.
        FrontEvents.fireScheduleItemCreated(scheduleItem);

        return scheduleItem;
    }

    /**
     * Заменяет элемент расписания: удаляет существующий и создаёт новый с новым идентификатором.
     *
     * @param itemId            идентификатор удаляемого элемента
     * @param dateFrom          начало сессии
     * @param dateTo            конец сессии
     * @param role              роль, в которой была выполнена работа
     * @param nonPaidMinutes    не учитываемое количество минут работы
     * @param department        Заведение, в которое производилась запись о работе
     * @param createAttendance  Сохранение посещаемости
     */
    @SuppressWarnings("SameReturnValue")
    @Op(waitFlush = true)
    public static EmployeeScheduleItem updateScheduleItem(
            @Arg("itemId") Guid itemId,
            @Arg("type") ScheduleType scheduleType,
            @Arg("user") User user,
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("role") Role role,
            @Arg("nonPaidMinutes") int nonPaidMinutes,
            @Arg("department") DepartmentEntity department,
            @Arg("createAttendance") boolean createAttendance
    ) {
        // Because the replacement gets a new id, callers must use the returned item's id. An
        // unknown itemId makes the delete a no-op, and a new item is still added.
        deleteScheduleItem(itemId);
        return addScheduleItem( Guid.next(), scheduleType, user, dateFrom, dateTo, role, nonPaidMinutes, department, createAttendance);
    }

    @Op
    public static void addPenaltyOrBonusType(@Arg("penaltyOrBonusType") ByValue<PenaltyOrBonusType> penaltyOrBonusType) {
        // Unlike the role and schedule type operations, the event receives the incoming value
        // rather than an instance returned by saveEntity.
        EntityUtil.saveEntity(penaltyOrBonusType);
        BackEvents.firePenaltyOrBonusTypeCreated(penaltyOrBonusType.value());
    }

    @Op
    public static void updatePenaltyOrBonusType(@Arg("penaltyOrBonusType") ByValue<PenaltyOrBonusType> penaltyOrBonusType) {
        EntityUtil.updateEntity(penaltyOrBonusType);
        BackEvents.firePenaltyOrBonusTypeUpdated(penaltyOrBonusType.value());
    }

    @Op
    public static void deletePenaltyOrBonusType(@Arg("penaltyOrBonusType") PenaltyOrBonusType penaltyOrBonusType) {
        penaltyOrBonusType.markDeleted();
        BackEvents.firePenaltyOrBonusTypeDeleted(penaltyOrBonusType, true);
    }

    @Op
    public static void undeletePenaltyOrBonusType(@Arg("penaltyOrBonusType") PenaltyOrBonusType penaltyOrBonusType) {
        penaltyOrBonusType.setDeleted(false);
        BackEvents.firePenaltyOrBonusTypeDeleted(penaltyOrBonusType, false);
    }

    @Op
    public static void addAttendanceType(@Arg("removalType") ByValue<AttendanceType> attendanceType) {
        // The remote argument key is removalType although the value is an attendance type, so
        // callers must send it under that key. No event is fired for attendance type changes.
        EntityUtil.saveEntity(attendanceType);
    }

    @Op
    public static void updateAttendanceType(@Arg("attendanceType") ByValue<AttendanceType> attendanceType) {
        EntityUtil.updateEntity(attendanceType);
    }

    @Op
    public static void deleteAttendanceType(@Arg("attendanceType") AttendanceType attendanceType, @Arg("delete") boolean delete) {
        // One operation both deletes and restores, depending on the delete flag, and fires no
        // event.
        attendanceType.setDeleted(delete);
    }

    /**
     * Пересчёт всех зарплат, соответствующих трудозатратам пользователя в заданной период.
     * Данные готовятся вне транзакции, пересчёт выполняется в одной транзакции.
     *
     * @param currUser пользователь для пересчёта; null - все сотрудники
     * @throws resto.DisplayableException
     */
    @Op
    @NotTransacted
    public static void recomputeAll(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("user") @Nullable User currUser) throws DisplayableException {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        User user;
        if (currUser == null) {
            user = null;
        } else {
            // A given user is reloaded by id through getStrict; a null user means every employee.
            user = em.getStrict(User.class, currUser.getId());
        }

        IncentiveCalculation incentiveCalculation = RestoServiceLocator.get(IncentiveCalculation.class);
        // Both bounds are cut to the start of their day through LocalDate, so 15:30 on a day
        // becomes 00:00 of that same day.
        Date from = new LocalDate(dateFrom).toDate();
        Date to = new LocalDate(dateTo).toDate();
        // The prepared data is reused inside the transaction, both to pick employees and for the
        // final calculate call.
        IncentiveCalculation.PreparedData preparedData = incentiveCalculation.prepareData(new LocalDate(from), new LocalDate(to), null, null, null, true);

        em.runTransacted(() -> {
            // Сначала мы получаем стандартные выплаты инцентива...

            Set<User> employees = user != null ? Collections.singleton(user) : preparedData.getWorkingEmployees();
            // Employees are the single user, or every working employee in the prepared data.
            Set<IncentivePayment> programPayments = incentiveCalculation.findProgramPayments(preparedData, employees);

            // ... и старые выплаты в периоде пересчёта
            IncentiveCalculation.PreparedData dataStubsForOldPayments = incentiveCalculation.preparedDataStubsForOldTransactionsInRecalculationPeriod(new LocalDate(from), new LocalDate(to), null, null, null);
            // Payments already recorded in the recalculation period are merged into the current
            // program payments, and the combined set is then cut down to deletable transactions.
            Set<IncentivePayment> programOldPayments = incentiveCalculation.findProgramPayments(dataStubsForOldPayments, employees);

            programPayments.addAll(programOldPayments);
            // оставляем только транзакции, которые можно удалить
            programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);

            // Получаем выплаты, относящиеся к удалённым программам,...
            IncentiveCalculation.PreparedData dataStubsForDeletedPrograms = incentiveCalculation.prepareDataStubsForDeletedPrograms(new LocalDate(from), new LocalDate(to), null, null, null);
            // Payments of deleted programs are searched with a null employee set when no user is
            // given, unlike the other searches, which use the working employees.
            Set<IncentivePayment> paymentsInactivePrograms = incentiveCalculation.findProgramPayments(dataStubsForDeletedPrograms, user != null ? Collections.singleton(user) : null);
            paymentsInactivePrograms = EmployeeHelper.filterDeletableTransactions(paymentsInactivePrograms, em);

            // ... удаляем их...
            em.deleteAll(paymentsInactivePrograms);

            // ... а также производим пересчёт выплат
            final PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
            if (user != null) {
                // Payroll recompute runs after the payments of deleted programs are removed and
                // before the incentive calculation, which receives the filtered program payments.
                calculationService.recomputeAll(user, from, to);
            } else {
                calculationService.recomputeAll(from, to);
            }

            incentiveCalculation.calculate(preparedData.getData(), employees, programPayments, from, to);
        } );
    }

    @Op
    public static PenaltyOrBonusInfo addPenaltyOrBonusTransaction(@Arg("user") User user,
                                                                   @Arg("date") DateInfo bizDate,
                                                                   @Arg("type") PenaltyOrBonusType type,
                                                                   @Arg("sum") BigDecimal sum,
                                                                   @Arg("comment") String comment,
                                                                   @Arg("department") DepartmentEntity department) {
        // assertEmployeeSalaryDepartment checks the department against the employee and business
        // date before anything is recorded.
        EmployeeHelper.assertEmployeeSalaryDepartment(department, user, bizDate.toDate());
        return EmployeeHelper.addPenaltyOrBonusTransaction(user, bizDate, type, sum, comment, department, true);
    }

    @Op(waitFlush = true)
    public static void addPenaltyOrBonusTransactionForListEmployees(
            @Arg("userPays") Map<User, BigDecimal> userPays,
            @Arg("date") DateInfo bizDate,
            @Arg("type") PenaltyOrBonusType type,
            @Arg("comment") String comment,
            @Arg("department") DepartmentEntity department) {
        for (Map.Entry<User, BigDecimal> userPay : userPays.entrySet()) {

            // One transaction per user through the single-user operation, so each passes its own
            // department check; a failure for one user stops the loop for the rest.
            addPenaltyOrBonusTransaction(userPay.getKey(), bizDate, type, userPay.getValue(), comment, department);
        }
    }

    /**
     * Список сортируется по дате создания.
     */
    @Op
    @UsesDB
    public static List<PenaltyOrBonusInfo> getPenaltyOrBonusTransactions(@Arg("user") User user
                                                                         , @Arg("dateFrom") DateInfo bizDateFrom
                                                                         , @Arg("dateTo") DateInfo bizDateTo
                                                                         , @Arg("departments") Collection<DepartmentEntity> departments
                                                                         , @Arg("types") Set<PenaltyOrBonus> types) {
        if (LOG.isTraceEnabled()) LOG.trace(String.format("will retrive PenaltyOrBonusInfo for %s in [%s,%s) biz dates interval for types %s"
                                            , user, bizDateFrom, bizDateTo, types));

        // The upper bound is the day after bizDateTo, so the last business day is included in
        // full: business days 1 to 3 search from day 1 up to day 4.
        Date reportDateFrom = bizDateFrom.toDate();
        Date reportDateTo = bizDateTo.plusDays(1).toDate();

        if (LOG.isTraceEnabled()) LOG.trace(String.format("will search in [%s,%s) interval", reportDateFrom, reportDateTo));

        List<PenaltyOrBonusInfo> result = new ArrayList<>();

        // With no requested types, transactions are not queried at all, and the empty typesSet
        // below also rejects every cancel event, so the result is empty.
        if (!types.isEmpty()) {
            final List<TransactionType> transactionTypes = types.stream().map(PenaltyOrBonus::toTransactionType).collect(Collectors.toList());
            // The department collection goes to PropertyUtil.split1, which calls the query with
            // departmentsPart; each query selects transactions in the window whose type is among
            // the requested ones.
            final Collection<PenaltyOrBonusTransaction> transactions = PropertyUtil.split1(departments, departmentsPart ->
                    TypedCriteria.forClass(PenaltyOrBonusTransaction.class)
                            .add(PenaltyOrBonusTransaction.DATE.betweenIncludingLower(reportDateFrom, reportDateTo))
                            .add(TYPE.isIn(transactionTypes))
                            .add(COUNTERAGENT.isOptionalEqualTo(user))
                            .add(DEPARTMENT.isIn(departmentsPart))
                            .list()
            );
            if (LOG.isTraceEnabled()) LOG.trace(String.format("found %s transactions %s",  transactions.size(), transactions));
            for (PenaltyOrBonusTransaction transaction : transactions) {
                result.add(new PenaltyOrBonusInfoExtended(transaction));
            }
        }

        // Cancel events are loaded by the date of the penalty they cancel, then filtered again in
        // memory below.
        List<PenaltyOrBonusCancelEvent> events = TypedCriteria.forClass(PenaltyOrBonusCancelEvent.class)
                                                                    .add(PENALTY_DATE.betweenIncludingLower(reportDateFrom, reportDateTo))
                                                                    .add(EMPLOYEE.isOptionalEqualTo(user))
                                                                    .list();
        if (LOG.isTraceEnabled()) LOG.trace(String.format("found %s cancel events %s",  events.size(), events));
        final EnumSet<PenaltyOrBonus> typesSet = Sets.newEnumSet(types, PenaltyOrBonus.class);
        for (PenaltyOrBonusCancelEvent event : events) {
            // An event is kept only when its employee matches (any employee when user is null), it
            // has created info, its creation date lies in the same window and its penalty or bonus
            // kind is among the requested types.
            if ((user == null || user.equals(event.getEmployee()))
                    && event.getCreatedInfo() != null
                    && isBetweenIncludingLower(event.getCreatedInfo().getDate(), reportDateFrom, reportDateTo)
                    && typesSet.contains(PenaltyOrBonus.valueOf(event.getPenaltyOrBonusType().isPenalty()))) {
                result.add(new PenaltyOrBonusInfoExtended(event));
            }
        }

        // правда или нет, что транзакции приходят уже отсортированными...
        result.sort(Comparator.comparing(o -> o.getCreatedInfo().getDate()));

        if (LOG.isTraceEnabled()) LOG.trace(String.format("filtered and returned %s infos %s",  result.size(), result));
        return result;
    }

    @Op
    public static PenaltyOrBonusInfo cancelPenaltyOrBonusTransaction(@Arg("id") Guid id, @Arg("comment") String comment) {
        return EmployeeHelper.cancelPenaltyOrBonusTransaction(id, comment, true);
    }

    @Op
    @Nullable
    public static PenaltyOrBonusInfo updatePenaltyOrBonusTransaction(@Arg("id") Guid id,
                                                                     @Arg("sum") BigDecimal sum,
                                                                     @Arg("comment") String comment,
                                                                     @Arg("department") DepartmentEntity department) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final PenaltyOrBonusTransaction transaction = em.get(PenaltyOrBonusTransaction.class, id);
        // An unknown id returns null instead of failing.
        if (transaction == null) return null;
        // Only the info half of the helper's pair goes back to the caller.
        final Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> result = EmployeeHelper.updatePenaltyOrBonusTransaction(transaction, sum, department, comment, true);
        return result.getFirst();
    }

    @Op
    @UsesDB
    public static Map<User, BigDecimal> getDepositsForUsers(@Arg("date") Date date, @Arg("users") Set<User> users) {
        // Grouped balances of every user on the employee deposits account at the date.
        final Map<User, BigDecimal> allBalances = RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSum(date, CafeSetup.getCafe().getAccounts().getEmployeeDeposits()).getAmounts();
        // Copied before retainAll so the DAO's map is not modified; users outside the set are
        // removed, and requested users without a balance are absent rather than zero.
        final Map<User, BigDecimal> amounts = new HashMap<>(allBalances);
        amounts.keySet().retainAll(users);
        return amounts;
    }

    @Op
    @UsesDB
    public static Map<User, BigDecimal> selectAllUsersBalances(@Arg("dateAt") Date dateAt,
                                                               @Arg("account") Account account) {
        // Same grouped query for any account, with no restriction on users.
        return RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSum(dateAt, account).getAmounts();
    }

    public static AccountingTransaction addAdvance(
            @Arg("user") User user,
            @Arg("date") Date date,
            @Arg("account") Account account,
            @Arg("counteragent") User counteragent,
            @Arg("sum") BigDecimal sum,
            @Arg("department") DepartmentEntity department,
            @Arg("comment") String comment,
            @Arg("cashFlowCategory") CashFlowCategory cashFlowCategory,
            @Arg("payrollId") @NotNull Guid payrollId) {
        // Called once per employee by addAdvanceForListEmployees. The department check comes
        // first, and the advance event is fired before the transaction is built and saved.
        EmployeeHelper.assertEmployeeSalaryDepartment(department, user, date);
        BackEvents.fireAdvanceMade(user, account, sum, comment);
        // A fresh event id is created for each advance.
        Guid eventId = Guid.next();

        // The sum is negated before recording: an advance of 500 is stored as -500, between the
        // employee current liabilities account and the given account.
        final CounteragentTransaction transaction = new CounteragentTransaction(date, user, CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
                account, counteragent, sum.negate(), TransactionType.ADVANCE, null, null, null, eventId);

        transaction.setDepartment(department);
        transaction.setComment(comment);
        transaction.setCashFlowCategory(cashFlowCategory);
        // Document info is filled from the payroll looked up through getStrict by payrollId.
        transaction.fillDocumentInfo(RestoServiceLocator.get(EntityManager.class).getStrict(Payroll.class, payrollId));

        // The cash order number is assigned before save.
        AccountingService.assignTransactionCashOrderNumber(transaction);

        transaction.save();

        return transaction;
    }

    @Op(waitFlush = true)
    public static Map<User, AccountingTransaction> addAdvanceForListEmployees(
            @Arg("userAdvances") @NotNull Map<User, BigDecimal> userAdvances,
            @Arg("date") Date date,
            @Arg("account") Account account,
            @Arg("counteragent") User counteragent,
            @Arg("department") DepartmentEntity department,
            @Arg("comment") String comment,
            @Arg("cashFlowCategory") CashFlowCategory cashFlowCategory,
            @Arg("payrollId") @NotNull Guid payrollId) {
        // Maps each employee to the advance created for them; all advances share date, account,
        // counteragent, department, comment, category and payroll.
        final Map<User, AccountingTransaction> transactions = new HashMap<>();
        for (Map.Entry<User, BigDecimal> userAdvance : userAdvances.entrySet()) {
            final AccountingTransaction transaction = addAdvance(
                    userAdvance.getKey(),
                    date,
                    account,
                    counteragent,
                    userAdvance.getValue(),
                    department,
                    comment,
                    cashFlowCategory,
                    payrollId
            );
            transactions.put(userAdvance.getKey(), transaction);
        }
        return transactions;
    }

    public static void postSalary(@Arg("user") User user, @Arg("date") Date date, @Arg("sum") BigDecimal sum,
                                  @Arg("department") DepartmentEntity department) {
        // The same department check as advances precedes the salary event, which is fired with an
        // empty comment.
        EmployeeHelper.assertEmployeeSalaryDepartment(department, user, date);
        BackEvents.fireSalaryMade(user, CafeSetup.getCafe().getAccounts().getSalaryExpense(), sum, "");

        // Posts the negated sum between salary expense and employee current liabilities, with the
        // user as both employee and counteragent and no event id.
        final CounteragentTransaction transaction = new CounteragentTransaction(date, user, CafeSetup.getCafe().getAccounts().getSalaryExpense(),
                CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(), user, sum.negate(), TransactionType.EMPLOYEE_PAYMENT, null, null, null, null);

        transaction.setDepartment(department);
        transaction.save();
    }

    @Op(waitFlush = true)
    public static void postSalaryForListEmployees(@Arg("userPays") Map<User, BigDecimal> userPays, @Arg("date") Date date,
                                            @Arg("department") DepartmentEntity department) {
        // One posting per user; a failing department check stops the remaining users.
        for (Map.Entry<User, BigDecimal> userPay : userPays.entrySet()) {
            postSalary(userPay.getKey(), date, userPay.getValue(), department);
        }
    }

    @Op
    public static void updateSalarySettings(@Arg("settings") ByValue<SalarySettings> settings) {
        // Saved or updated through SalarySettingsDao, with no event.
        RestoServiceLocator.get(SalarySettingsDao.class).saveOrUpdate(settings);
    }

    @Op
    public static void createMedicalAnalysis(@Arg("entity") ByValue<MedicalAnalysisType> entity) {
        // Created through EntityUtil, then announced with the incoming value.
        EntityUtil.saveEntity(entity);
        BackEvents.fireMedicalAnalysisCreated(entity.value());
    }

    @Op
    public static void updateMedicalAnalysis(@Arg("entity") ByValue<MedicalAnalysisType> entity) {
        EntityUtil.updateEntity(entity);
        BackEvents.fireMedicalAnalysisUpdated(entity.value());
    }

    @Op
    public static void setDeletedMedicalAnalysis(@Arg("entity") MedicalAnalysisType entity, @Arg("deleted") boolean deleted) {
        // One operation sets or clears the deleted mark and passes the same flag to the event.
        entity.setDeleted(deleted);
        BackEvents.fireMedicalAnalysisSetDeleted(entity, deleted);
    }
}
