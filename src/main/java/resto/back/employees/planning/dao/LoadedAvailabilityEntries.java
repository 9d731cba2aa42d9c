/*
 * Serves availability-overlap queries from memory through two dateTo-ordered views of availability
 * entries registered with the memory entity manager: one bucketed per employee, one holding every
 * entry under a constant key. A query range-searches buckets for entries ending after the interval
 * start, keeps those starting before its end, and groups them by employee in first-seen order.
 */
package resto.back.employees.planning.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.AbstractIndexedView;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

@ServiceContext(RestoContexts.AEM)
public class LoadedAvailabilityEntries implements EmployeeAvailabilityEntryDao {
    /**
     * Constant bucket key, so the second view holds all entries in one dateTo-ordered bucket.
     */
    private static final Integer NO_HASH_KEY = 1;

    /**
     * Field initializers run before this constructor body, so both views already exist when they
     * are registered here.
     */
    public LoadedAvailabilityEntries(AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(EmployeeAvailabilityEntry.class, indexByDateTo);
        entityManager.addIndexedView(EmployeeAvailabilityEntry.class, indexByDateToNoHashKey);
    }

    @Override
    public Map<User, List<EmployeeAvailabilityEntry>> getAllThatIntersects(
        @NotNull IntervalCriteria<Date> interval, @Nullable Collection<User> employees) {
        // Null means no employee filter, so the single all-entries bucket is searched; otherwise
        // one bucket per given employee is searched.
        return employees == null
            ? getAllThatIntersects(indexByDateToNoHashKey, Collections.singleton(NO_HASH_KEY), interval)
            : getAllThatIntersects(indexByDateTo, employees, interval);
    }

    private static <H> Map<User, List<EmployeeAvailabilityEntry>> getAllThatIntersects(
        AbstractIndexedView<EmployeeAvailabilityEntry, H, Date, Guid> index,
        Collection<H> keys, IntervalCriteria<Date> interval) {
        // Two intervals overlap when each ends after the other starts. The index can only range on
        // dateTo, so that half goes to the search and the dateFrom half is checked per item; e.g.
        // query 10..20 keeps entry 5..12, while 5..9 fails the range and 21..30 fails the filter.
        IntervalCriteria<Date> dateToCriteria =
            IntervalCriteria.greaterThan(interval.getFrom(), interval.isStrictFrom());
        IntervalCriteria<Date> dateFromCriteria =
            IntervalCriteria.lessThan(interval.getTo(), interval.isStrictTo());
        Map<User, List<EmployeeAvailabilityEntry>> result = new LinkedHashMap<>();

        for (H key : keys) {
            Collection<EmployeeAvailabilityEntry> range = index.searchRange(key, dateToCriteria);
            for (EmployeeAvailabilityEntry item : range) {
                if (IntervalCriteria.contains(dateFromCriteria, item.getDateFrom())) {
                    result.computeIfAbsent(item.getEmployee(), u -> new ArrayList<>()).add(item);
                }
            }
        }
        return result;
    }


    private final DefaultIndexedView<EmployeeAvailabilityEntry, User, Date, Guid> indexByDateTo = DefaultIndexedView.createIndexedView(
        "EmployeeAvailabilityItem_dateTo", EmployeeAvailabilityEntry.FUNCTION_EMPLOYEE,
        EmployeeAvailabilityEntry.FUNCTION_DATE_TO, IndexHashingStrategy.IDENTITY
    );

    private final DefaultIndexedView<EmployeeAvailabilityEntry, Integer, Date, Guid> indexByDateToNoHashKey = DefaultIndexedView.createIndexedView(
        "EmployeeAvailabilityItem_dateTo_NoHashKey", input -> NO_HASH_KEY,
        EmployeeAvailabilityEntry.FUNCTION_DATE_TO, IndexHashingStrategy.IDENTITY
    );

}
