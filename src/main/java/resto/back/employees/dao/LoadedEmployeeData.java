/*
 * Keeps interval entries in memory (each has an employee, a department, a dateFrom and a dateTo)
 * and answers queries about which entries overlap a date range. The constructor builds five
 * date-ordered views and registers each with the entity manager it is given. The keys are the
 * employee, the department, an interned department-employee pair, or one constant shared by all
 * entries. Overlap queries search a dateTo view for entries ending after the range start, then
 * keep those starting before the range end. Methods named Copy build a new data set; the others
 * return a filtered view of the search result.
 */
package resto.back.employees.dao;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.User;
import resto.index.AbstractIndexedView;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedDao;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Pair;

/**
 * Хранение в памяти данных по сотрудникам с ограниченным диапазоном действия.
 * Индексирует данные по сотруднику, департаменту, паре департамент-сотрудник, дате начала и дате окончания:
 * 1. По сотруднику и дате начала - доступ к данным отдельного сотрудника
 * 2. По дате начала можно получить сразу все данные за период
 * 3. По дате окончания можно получить больше данных, но затем нужно отбирать пересечения диапазонов
 */
@ServiceContext(RestoContexts.AEM)
public abstract class LoadedEmployeeData<E extends EmployeeIntervalEntry> implements EmployeeDataDao<E> {

    /**
     * Здесь любое значение, единственное требование - оно должно быть одинаковое
     */
    private final static Integer noHashKey = 1;

    /**
     * Entry class supplied by the subclass; every view is registered with the entity manager under
     * this class.
     */
    private final Class<E> cls;


    // По сотруднику и дате начала
    private final DefaultIndexedView<E, User, Date, Guid> indexByDateFrom
            = DefaultIndexedView.createIndexedView(
            "EmployeeIntervalEntry_dateFrom",
            EmployeeIntervalEntry.FUNCTION_EMPLOYEE,
            EmployeeIntervalEntry.FUNCTION_DATE_FROM,
            IndexHashingStrategy.IDENTITY);
    // по сотруднику и дате окончания
    private final DefaultIndexedView<E, User, Date, Guid> indexByDateTo
            = DefaultIndexedView.createIndexedView(
            "EmployeeIntervalEntry_dateTo_employee",
            EmployeeIntervalEntry.FUNCTION_EMPLOYEE,
            EmployeeIntervalEntry.FUNCTION_DATE_TO,
            IndexHashingStrategy.IDENTITY);
    // по сотруднику-департаменту-паре и дате окончания
    private final DefaultIndexedView<E, Pair<DepartmentEntity, User>, Date, Guid> indexByDateToDepartmentEmployee;
    // кешированные пары сотрудник-департамент
    private final Map<DepartmentEntity, Map<User, Pair<DepartmentEntity, User>>> departmentEmployeePairs;
    // по департаменту и дате окончания
    private final DefaultIndexedView<E, DepartmentEntity, Date, Guid> indexByDateToDepartmentOnly;
    // по общему для всех записей ключу и дате окончания - для выборки без департамента
    private final DefaultIndexedView<E, Integer, Date, Guid> indexByDateToNoHashKey;


    /**
     * The pair view's key function reads departmentEmployeePairs only when it runs, and the map is
     * assigned before any view is handed to the entity manager.
     */
    protected LoadedEmployeeData(Class<E> cls, AbstractMemoryEntityManager entityManager) {
        this.cls = cls;
        // Keys are pairs compared with EQUALITY hashing, and getCachedPair hands out one instance
        // per department and user.
        indexByDateToDepartmentEmployee = DefaultIndexedView.createIndexedView(
                "EmployeeIntervalEntry_dateTo_department_employee",
                entry -> getCachedPair(entry.getDepartment(), entry.getEmployee()),
                EmployeeIntervalEntry.FUNCTION_DATE_TO,
                IndexHashingStrategy.EQUALITY
        );
        departmentEmployeePairs = new HashMap<>();

        indexByDateToDepartmentOnly = DefaultIndexedView.createIndexedView(
                "EmployeeIntervalEntry_dateTo_department",
                EmployeeIntervalEntry.FUNCTION_DEPARTMENT,
                EmployeeIntervalEntry.FUNCTION_DATE_TO,
                IndexHashingStrategy.IDENTITY
        );
        // Every entry gets the same key noHashKey, so this view is a single dateTo-ordered list
        // over all departments.
        indexByDateToNoHashKey = DefaultIndexedView.createIndexedView(
                "EmployeeIntervalEntry_dateTo_noHashKey",
                entry -> noHashKey,
                EmployeeIntervalEntry.FUNCTION_DATE_TO,
                IndexHashingStrategy.IDENTITY
        );

        // добавляем вьюхи к ЕМ
        entityManager.addIndexedView(cls, indexByDateFrom);
        entityManager.addIndexedView(cls, indexByDateTo);
        entityManager.addIndexedView(cls, indexByDateToDepartmentEmployee);
        entityManager.addIndexedView(cls, indexByDateToDepartmentOnly);
        entityManager.addIndexedView(cls, indexByDateToNoHashKey);
    }


    @Override
    public Collection<User> getEmployees() {
        // Keys of the dateFrom view, that is, the employees that have entries indexed there.
        return indexByDateFrom.getKeySet();
    }

    @Override
    public Collection<E> getAllThatIntersectsCopy(User user, IntervalCriteria<Date> interval) {
        return getAllThatIntersectsCopy(indexByDateTo, user, interval);
    }

    @Override
    public Collection<E> getAllThatIntersectsCopy(@Nullable DepartmentEntity department, IntervalCriteria<Date> interval) {
        // A null department uses the shared-key view, so entries from every department are
        // returned.
        return department == null
                ? getAllThatIntersectsCopy(indexByDateToNoHashKey, noHashKey, interval)
                : getAllThatIntersectsCopy(indexByDateToDepartmentOnly, department, interval);
    }


    /**
     * Generic over the key type H, even though the parameter is named user. The search result is
     * copied into index.newDataSet(), so the caller gets a collection separate from the index.
     */
    protected static <E extends EmployeeIntervalEntry, H> Collection<E> getAllThatIntersectsCopy(
            AbstractIndexedView<E, H, Date, Guid> index, H user, IntervalCriteria<Date> interval
    ) {
        // An entry overlaps the range when it ends after the range starts and begins before the
        // range ends. The index checks the first condition, and the loop checks the second. For
        // example, with strict bounds 10..20, the entry 5..12 is kept, the entry 20..25 is dropped
        // because its dateFrom is not below 20, and the entry 3..10 is never found because its
        // dateTo is not above 10.
        IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterThan(interval.getFrom(), interval.isStrictFrom());
        IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(interval.getTo(), interval.isStrictTo());

        Collection<E> set = index.searchRange(user, dateToCriteria);

        Collection<E> result = index.newDataSet();
        for (E file : set) {
            if (IntervalCriteria.contains(dateFromCriteria, file.getDateFrom())) {
                result.add(file);
            }
        }

        return result;
    }


    @Override
    public Collection<E> getAllThatIntersects(User user, IntervalCriteria<Date> interval) {
        return getAllThatIntersects(indexByDateTo, user, interval);
    }

    @Override
    @NotNull
    public Map<User, Collection<E>> getAllThatIntersects(@NotNull DepartmentEntity department, @NotNull Collection<User> users, @NotNull IntervalCriteria<Date> interval) {
        // Each user is mapped through getCachedPair, so the lookup key is the same pair instance
        // the index uses. Pairs not yet cached are created and stored.
        Collection<Pair<DepartmentEntity, User>> pairs = users.stream()
                .map(u -> getCachedPair(department, u))
                .collect(Collectors.toList());

        Map<User, Collection<E>> result = new HashMap<>(users.size());
        // Results are keyed by the pair's user; duplicate users in the input end up as a single
        // map entry.
        pairs.forEach(p -> result.put(p.getSecondStrict(), getAllThatIntersects(indexByDateToDepartmentEmployee, p, interval)));
        return result;
    }


    /**
     * The strictness flags of the range are not read here. Entries ending exactly at from are
     * included, and entries starting exactly at to are excluded. For example, with the range
     * 10..20, the entry 5..10 is kept and the entry 20..30 is not. Collections2.filter returns a
     * live view over the search result, not a copy.
     */
    private static <K, E extends EmployeeIntervalEntry> Collection<E> getAllThatIntersects(
            IndexedDao<E, K, Date> index, K key, IntervalCriteria<Date> interval
    ) {
        Collection<E> set = index.searchRange(
                key,
                IntervalCriteria.greaterOrEqualsThan(interval.getFrom())
        );

        return Collections2.filter(
                set,
                input -> DateUtils.DATE_NULL_LAST_ORDERING.compare(input.getDateFrom(), interval.getTo()) < 0
        );
    }

    @Override
    public Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, @NotNull User user, IntervalCriteria<Date> interval) {
        return getAllThatIntersects(indexByDateToDepartmentEmployee, getCachedPair(department, user), interval);
    }

    @Override
    public Collection<E> getAllThatIntersects(@NotNull DepartmentEntity department, IntervalCriteria<Date> interval) {
        return getAllThatIntersects(indexByDateToDepartmentOnly, department, interval);
    }

    @Override
    public Collection<E> getAllThatIntersects(IntervalCriteria<Date> interval) {
        // Same overlap test as the static Copy method, but searchRangeUnion searches across every
        // employee key of the dateTo view at once.
        IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterThan(interval.getFrom(), interval.isStrictFrom());
        IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(interval.getTo(), interval.isStrictTo());

        Collection<E> set = indexByDateTo.searchRangeUnion(dateToCriteria);
        Collection<E> result = indexByDateTo.newDataSet();
        for (E file : set) {
            if (IntervalCriteria.contains(dateFromCriteria, file.getDateFrom())) {
                result.add(file);
            }
        }

        return result;
    }

    @Override
    public Collection<E> getAllByDateFrom(User user, IntervalCriteria<Date> dateFromCriteria) {
        return indexByDateFrom.searchRange(user, dateFromCriteria);
    }

    @Override
    public Collection<E> getAllByDateFrom(Collection<User> users, IntervalCriteria<Date> dateFromCriteria) {
        // The TreeSet uses the view's data comparator, so results are merged in that order and
        // entries the comparator treats as equal are kept once.
        Collection<E> entries = new TreeSet<>(indexByDateFrom.getDataComparator());

        for (User user : users) {
            Collection<E> userEntries = getAllByDateFrom(user, dateFromCriteria);
            entries.addAll(userEntries);
        }

        return entries;
    }

    @Override
    public Collection<E> getAllByDateFrom(IntervalCriteria<Date> dateFromCriteria) {
        // Runs the per-user search for every employee returned by getEmployees.
        return getAllByDateFrom(getEmployees(), dateFromCriteria);
    }

    @Override
    public Collection<E> getAllByDateTo(IntervalCriteria<Date> dateToCriteria) {
        // Merges per-employee dateTo searches in the view's comparator order.
        Collection<E> entries = new TreeSet<>(indexByDateTo.getDataComparator());

        for (User user : getEmployees()) {
            Collection<E> userEntries = indexByDateTo.searchRange(user, dateToCriteria);
            entries.addAll(userEntries);
        }

        return entries;
    }

    @Override
    public Collection<E> getAllByDateTo(User user, IntervalCriteria<Date> dateToCriteria) {
        // Copies the search result into a new ArrayList.
        return Lists.newArrayList(indexByDateTo.searchRange(user, dateToCriteria));
    }

    @Transactional
    @NotNull
    private Pair<DepartmentEntity, User> getCachedPair(@NotNull DepartmentEntity department, @NotNull User user) {
        // Two-level cache that gives the same Pair instance for the same department and user.
        // Nothing in this class removes entries from it.
        return departmentEmployeePairs
                .computeIfAbsent(department, d -> new HashMap<>())
                .computeIfAbsent(user, u -> Pair.create(department, u));
    }


    /**
     * Loader for EmployeeIntervalEntry that passes DATE_TO and its accessor function to
     * TimestampedEntityLoader.
     */
    public static class EntryLoader<E extends EmployeeIntervalEntry> extends TimestampedEntityLoader<E> {
        public EntryLoader() {
            super(EmployeeIntervalEntry.class, EmployeeIntervalEntry.DATE_TO, EmployeeIntervalEntry.FUNCTION_DATE_TO, false, false);
        }
    }

}
