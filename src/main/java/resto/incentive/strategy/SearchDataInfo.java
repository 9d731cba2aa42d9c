/*
 * Mutable set of optional search filters: programs, employees, a date period and session ids. Each
 * with-method stores its argument as given, with no copy or check, and returns this so calls can
 * be chained; passing null clears that filter. The getters return the stored values, and any of
 * them may be null.
 */
package resto.incentive.strategy;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.index.IntervalCriteria;

/**
 * The same instance is changed by each with-call, so sharing it means sharing later changes too.
 */
public class SearchDataInfo {

    @Nullable
    private Collection<IncentiveProgram> programs;
    @Nullable
    private Collection<User> employees;
    @Nullable
    private IntervalCriteria<Date> period;
    @Nullable
    private Set<Guid> sessionIds;

    public SearchDataInfo withPrograms(@Nullable Collection<IncentiveProgram> programsList) {
        programs = programsList;
        return this;
    }

    public SearchDataInfo withEmployees(@Nullable Collection<User> employeesList) {
        employees = employeesList;
        return this;
    }

    public SearchDataInfo withPeriod(@Nullable IntervalCriteria<Date> periodList) {
        period = periodList;
        return this;
    }

    public SearchDataInfo withSessionIds(@Nullable Set<Guid> sessionIdsList) {
        sessionIds = sessionIdsList;
        return this;
    }

    @Nullable
    public Collection<IncentiveProgram> getPrograms() {
        return programs;
    }

    @Nullable
    public Collection<User> getEmployees() {
        return employees;
    }

    @Nullable
    public IntervalCriteria<Date> getPeriod() {
        return period;
    }

    @Nullable
    public Set<Guid> getSessionIds() {
        return sessionIds;
    }
}
