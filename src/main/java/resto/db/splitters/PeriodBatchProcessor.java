package resto.db.splitters;

import java.sql.SQLException;
import java.util.Date;

/**
 * Обработка порции данных за период [dateFromInclusive, dateToExclusive).
 */
@FunctionalInterface
public interface PeriodBatchProcessor {

    /**
     * This is called once per month. The end is the next start, so periods neither overlap nor
     * leave gaps.
     */
    void process(Date dateFromInclusive, Date dateToExclusive) throws SQLException;
}
