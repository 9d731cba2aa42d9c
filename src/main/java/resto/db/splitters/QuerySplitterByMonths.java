/*
 * Splits processing of a table into one-month periods, from the first day of the month holding the
 * column's earliest value up to the month holding its latest value. One MIN/MAX query finds that
 * span. Each period is passed to the caller's PeriodBatchProcessor as a half-open range. After
 * each period the predicate decides whether to commit the connection. SQLExceptions from the
 * processor or from commit are rethrown as RestoException.
 */
package resto.db.splitters;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.db.QueryBuilder;
import resto.utils.log4j.RestoLogger;

/**
 * Обработка таблицы по месяцам колонки даты: от месяца самой ранней даты до месяца самой поздней.
 */
public class QuerySplitterByMonths {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final String table;
    private final String dateColumn;
    private final Predicate<Connection> shouldCommitEachBatch;

    /**
     * @param table                 таблица (имя задаётся кодом, не пользователем)
     * @param dateColumn            колонка даты
     * @param shouldCommitEachBatch фиксировать ли соединение после каждой порции
     */
    public QuerySplitterByMonths(@NotNull String table, @NotNull String dateColumn,
                                 @NotNull Predicate<Connection> shouldCommitEachBatch) {
        this.table = table;
        this.dateColumn = dateColumn;
        this.shouldCommitEachBatch = shouldCommitEachBatch;
    }

    public void splitAndProcess(@NotNull Connection connection, @NotNull PeriodBatchProcessor processor) {
        Date[] range = new Date[2];
        // Table and column are concatenated into the SQL text. The array lets the lambda hand both
        // bounds back to the method.
        new QueryBuilder("SELECT MIN(" + dateColumn + "), MAX(" + dateColumn + ") FROM " + table)
                .executeQuery(connection, rs -> {
                    if (rs.next()) {
                        range[0] = rs.getTimestamp(1);
                        range[1] = rs.getTimestamp(2);
                    }
                });
        // MIN is null both for an empty table and for a column holding only nulls, so either case
        // processes nothing.
        if (range[0] == null) {
            LOG.debug.format("%s is empty, nothing to process", table);
            return;
        }
        try {
            // If the minimum falls on the 15th of one month and the maximum on the 2nd of the
            // month two months later, the loop produces three batches, each from a first day to
            // the next first day. toDate gives midnight in the default time zone.
            LocalDate month = new LocalDate(range[0]).withDayOfMonth(1);
            while (!month.toDate().after(range[1])) {
                LocalDate nextMonth = month.plusMonths(1);
                LOG.debug.format("Processing %s from %s to %s", table, month, nextMonth);
                processor.process(month.toDate(), nextMonth.toDate());
                // The predicate is checked again for every batch, so whether to commit can change
                // during the run.
                if (shouldCommitEachBatch.test(connection)) {
                    connection.commit();
                }
                month = nextMonth;
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }
}
