/*
 * Fills the ATransactionSumSession table with per-day sums of session write-off transactions, one
 * calendar month at a time. calculateSummarizedTransactions reads the date range already
 * summarized and the date range of transactions that have a session. If the table already covers
 * those transactions, it returns early. Otherwise it walks the months between them and calls
 * summarizeSessionsIfEmpty for each month; each call opens its own Hibernate session and inserts
 * only into months that have no rows yet. If an insert fails with an integrity constraint
 * violation, the table is truncated and rebuilt with a single insert.
 */
package resto.back.accounting.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.Validate;

import resto.RestoException;
import resto.back.accounting.ATransactionSumSession;
import resto.back.accounting.AccountingTransaction;
import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.event.RestoEvent;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Calculates 'session write-off transactions' summarizing transactions in {@link ATransactionSumSession}.
 */
public class TransactionsSumSessionInitializer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public void calculateSummarizedTransactions() {

        LOG.debug("Calculating summarized session writeoff cost transactions (ATransactionSumSession)...");

        // AtomicReference is used only as a mutable holder, because the lambda below cannot assign
        // to local variables.
        AtomicReference<Date> minSumSessionDateRef = new AtomicReference<>(),
                maxSumSessionDateRef = new AtomicReference<>(),
                minTransactionDateRef = new AtomicReference<>(),
                maxTransactionDateRef = new AtomicReference<>();

        // All four aggregate queries run in one Hibernate session; each MIN or MAX yields null
        // when no row matches.
        HibernateSession.exec(() -> {
            minSumSessionDateRef.set((Date) HibernateSession.get()
                    .createCriteria(ATransactionSumSession.class)
                    .setProjection(RestoEvent.DATE.min())
                    .uniqueResult());
            maxSumSessionDateRef.set((Date) HibernateSession.get()
                    .createCriteria(ATransactionSumSession.class)
                    .setProjection(RestoEvent.DATE.max())
                    .uniqueResult());
            minTransactionDateRef.set((Date) HibernateSession.get()
                    .createCriteria(AccountingTransaction.class)
                    .setProjection(AccountingTransaction.DATE.min())
                    .add(AccountingTransaction.SESSION_ID.isNotNull())
                    .uniqueResult());
            maxTransactionDateRef.set((Date) HibernateSession.get()
                    .createCriteria(AccountingTransaction.class)
                    .setProjection(AccountingTransaction.DATE.max())
                    .add(AccountingTransaction.SESSION_ID.isNotNull())
                    .uniqueResult());
        });
        // Skips the work only when summaries exist, no transaction is earlier than the first
        // summary, and the latest transaction's day is not after the last summary day. The minimum
        // is compared exactly, but the maximum by start of day, so a transaction late on the last
        // summarized day still counts as covered.
        if (
                minSumSessionDateRef.get() != null
                && maxSumSessionDateRef.get() != null
                && (minTransactionDateRef.get() == null || !minTransactionDateRef.get().before(minSumSessionDateRef.get()))
                && (maxTransactionDateRef.get() == null || !DateUtils.toStartOfTheDay(maxTransactionDateRef.get()).after(DateUtils.toStartOfTheDay(maxSumSessionDateRef.get())))
        ) {
            // Nothing to do
            LOG.debug("Calculating summarized session writeoff cost transactions (ATransactionSumSession)... nothing to do");
            return;
        }

        // fromDate is the first day of the earliest transaction's month, or of the current month
        // if there is none. toDate is the first day of the month after the latest transaction, or
        // fromDate when there are no transactions, so the loop does not run. For example,
        // transactions from some day in March to the 15th of May give the months March, April and
        // May.
        LocalDate fromDate = minTransactionDateRef.get() == null ? LocalDate.now().withDayOfMonth(1) : DateUtils.toLocalDate(minTransactionDateRef.get()).withDayOfMonth(1),
                toDate = maxTransactionDateRef.get() == null ? fromDate : DateUtils.toLocalDate(maxTransactionDateRef.get()).withDayOfMonth(1).plusMonths(1);

        LocalDate month = fromDate;
        try {
            // Each month is checked and filled on its own, so months that already have rows are
            // left as they are and only empty months get new rows.
            while (month.isBefore(toDate)) {
                summarizeSessionsIfEmpty(month, month.plusMonths(1));
                month = month.plusMonths(1);
            }
        } catch (RuntimeException e) {
            // SQLState class 23 means an integrity constraint violation.
            SQLException sqlException = RestoException.getCauseOfType(e, SQLException.class);
            // Any other failure, including a constraint error with no SQLException cause, is
            // rethrown unchanged.
            if(sqlException != null
                    && sqlException.getSQLState() != null
                    && sqlException.getSQLState().startsWith("23")) {
                // Rebuild the entire ATransactionSumSession from scratch:
                // truncate the table and build it at once.
                LOG.error.format(e, "Incremental calculation of ATransactionSumSession failed due to database " +
                        "inconsistency (some sessions linked to more than one operational day). Truncating table " +
                        "and trying to summarize all at once...");
                // Truncation runs in its own short session, because summarizeSessionsIfEmpty
                // refuses to run while a session is open.
                HibernateSession.exec(() -> DBUtil.prepareAndExecuteUpdate(HibernateSession.getJDBCConnection(), "TRUNCATE TABLE ATransactionSumSession"));
                // After truncation the emptiness check finds nothing, so one insert covers every
                // transaction from fromDate onward.
                summarizeSessionsIfEmpty(fromDate, DateUtils.toLocalDate(DateUtils.MAX_DATE));
            } else {
                throw e;
            }
        }
        LOG.debug("Calculating summarized session writeoff cost transactions (ATransactionSumSession)... done");
    }

    /**
     * Summarizes the ATransactionSumSession table for the period from dateFrom (inclusive) to dateTo (exclusive),
     * but only if there are no entries for the period.
     * @param dateFrom business day (inclusive)
     * @param dateTo business day (exclusive)
     */
    private static void summarizeSessionsIfEmpty(LocalDate dateFrom, LocalDate dateTo) {

        // Fails with an exception if the caller already holds a Hibernate session, since this
        // method opens and finishes its own.
        Validate.isTrue(!HibernateSession.isOpened(), "Hibernate session should not be opened yet");

        HibernateSession.exec(() -> {
            // Any single summary row dated in the half-open range makes the whole period count as
            // done, even if it is only partly filled.
            Date calculated = (Date) HibernateSession.get()
                    .createCriteria(ATransactionSumSession.class)
                    .add(RestoEvent.DATE.betweenIncludingLower(DateUtils.toDate(dateFrom), DateUtils.toDate(dateTo)))
                    .setProjection(RestoEvent.DATE.min())
                    .uniqueResult();
            if(calculated != null) {
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("NOT calculating summarized session writeoff cost transactions (ATransactionSumSession) " +
                            "in interval: %s..%s - already present", dateFrom, dateTo));
                return;
            }

            Connection connection = HibernateSession.getJDBCConnection();
            // The database-specific GUID expression is put into the SELECT through %1$s, so each
            // grouped row gets its own new id.
            String newIdFunction = DBUtil.getGuidNewIdFunction(connection);
            // Sums 'PWT' transactions that have both a session and a product, grouped by calendar
            // day (the time is cut off by the CAST), department, session, account, product and
            // size. Null sums and amounts count as zero. The two ? placeholders are bound to
            // dateFrom and dateTo, which gives a half-open date interval.
            String sql = String.format("INSERT INTO ATransactionSumSession (                           \n" +
                            "            id                                                 \n" +
                            "          , revision                                           \n" +
                            "          , lastModifyNode                                     \n" +
                            "          , \"date\"                                           \n" +
                            "          , department                                         \n" +
                            "          , session_id                                         \n" +
                            "          , from_account                                       \n" +
                            "          , to_product                                         \n" +
                            "          , to_productSize                                     \n" +
                            "          , \"sum\"                                            \n" +
                            "          , to_amount                                          \n" +
                            "          )                                                    \n" +
                            "     SELECT %1$s AS id                                         \n" +
                            "          , 0 AS revision                                      \n" +
                            "          , NULL AS lastModifyNode                             \n" +
                            "          , CAST(\"date\" AS date) AS \"date\"                 \n" +
                            "          , department                                         \n" +
                            "          , session_id                                         \n" +
                            "          , from_account                                       \n" +
                            "          , to_product                                         \n" +
                            "          , to_productSize                                     \n" +
                            "          , SUM(COALESCE(\"sum\", 0)) AS \"sum\"               \n" +
                            "          , SUM(COALESCE(\"to_amount\", 0)) AS \"to_amount\"   \n" +
                            "       FROM AccountingTransaction                              \n" +
                            "      WHERE dtype = 'PWT'                                      \n" +
                            "        AND session_id IS NOT NULL                             \n" +
                            "        AND to_product IS NOT NULL                             \n" +
                            "        AND ? <= \"date\" AND \"date\" < ?                     \n" +
                            "   GROUP BY CAST(\"date\" AS date)                             \n" +
                            "          , department                                         \n" +
                            "          , session_id                                         \n" +
                            "          , from_account                                       \n" +
                            "          , to_product                                         \n" +
                            "          , to_productSize                                     \n" +
                            ";\n",
                    newIdFunction);
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Calculating summarized session writeoff cost transactions (ATransactionSumSession) in interval: %s..%s",
                        dateFrom, dateTo));
            // The result is the number of summary rows inserted for the period.
            int affected = DBUtil.prepareAndExecuteUpdate(connection, sql, dateFrom, dateTo);
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("%d rows affected", affected));
        });
    }
}
