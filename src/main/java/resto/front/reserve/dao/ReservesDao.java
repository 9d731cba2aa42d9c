/*
 * Loads and saves Reserve entities through typed criteria queries. One query returns reserves
 * dated within an interval, optionally limited to a set of departments; the other returns a
 * group's reserves whose status is still NEW or EATING.
 */
package resto.front.reserve.dao;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveStatus;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;

public class ReservesDao {
    @UsesDB
    @NotNull
    public Collection<Reserve> getByInterval(final Date dateFrom, final Date dateTo, @Nullable List<DepartmentEntity> departments) {
        // departments are queried in parts; null means no department filter
        return PropertyUtil.split1(departments, departmentsPart -> {
            // Each department part gets its own query, so the date filter is built again for every
            // part; the lower bound dateFrom is included.
            TypedCriteria<Reserve> criteria = TypedCriteria
                    .forClass(Reserve.class)
                    .add(Reserve.DATE.satisfies(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)));
            if (departments != null) {
                // A non-null but empty list means no department can match, so the query is skipped
                // and an empty result is returned instead of an IN clause with no values.
                if (departments.isEmpty()) {
                    return Collections.<Reserve>emptyList();
                }
                criteria.add(Reserve.DEPARTMENT.isIn(departmentsPart));
            }
            return criteria.list();
        });
    }

    @UsesDB
    @NotNull
    public Collection<Reserve> getActiveByGroup(@NotNull Group group) {
        // Active here means not CLOSED, so only the NEW and EATING statuses qualify.
        return TypedCriteria
                .forClass(Reserve.class)
                .add(Reserve.GROUP.isEqualTo(group))
                .add(Reserve.STATUS.isIn(ReserveStatus.NEW, ReserveStatus.EATING))
                .list();
    }

    @UsesDB(write = true)
    public void save(@NotNull Reserve reserve) {
        // saveOrUpdate inserts a new reserve or updates an existing one within the current
        // Hibernate session.
        HibernateSession.get().saveOrUpdate(reserve);
    }
}
