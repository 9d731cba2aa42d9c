package resto.db.hibernate;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Готовые условия Criteria.
 */
public final class RestrictionUtils {

    /** Условие, которому удовлетворяет любая строка. */
    public static final Criterion TRUE_CRITERION = Restrictions.sqlRestriction("1=1");

    /** Условие, которому не удовлетворяет ни одна строка. */
    public static final Criterion FALSE_CRITERION = Restrictions.sqlRestriction("1=0");

    /**
     * Не ограничивает выборку, но помечает запрос: {@link QueryRewriter} добавляет к нему
     * OPTION (RECOMPILE) на SQL Server.
     */
    public static final Criterion OPTION_RECOMPILE_CRITERION = Restrictions.sqlRestriction(QueryRewriter.OPTION_RECOMPILE_MARKER);

    /**
     * Holder of shared constants only. The fragments 1=1 and 1=0 are plain comparisons that both
     * SQL Server and PostgreSQL accept.
     */
    private RestrictionUtils() {
    }
}
