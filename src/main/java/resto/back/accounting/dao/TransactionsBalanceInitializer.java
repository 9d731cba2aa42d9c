/*
 * Builds the starting product balances that LoadedTransactions needs when the server starts, and
 * keeps two pre-aggregated tables in step with AccountingTransaction. ATransactionSum holds one
 * row per month and group key. ATransactionBalance holds running totals at half-year boundaries,
 * computed from those monthly rows. initialize() first rebuilds both tables when database writes
 * are enabled. It then reads the turnover from the earliest date up to the period start and passes
 * the grouped amounts to the shared LoadedTransactions instance. Each database step runs inside
 * its own HibernateSession.exec call.
 */
package resto.back.accounting.dao;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.accounting.ATransactionBalance;
import resto.back.accounting.ATransactionSum;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.ValueField;
import resto.back.store.recompute.ProductValue;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Server component whose initialize() fills the initial balance of the injected
 * LoadedTransactions, and whose static calculateSummarizedTransactions() can also be called on its
 * own to refresh the summary tables.
 */
public class TransactionsBalanceInitializer implements ServerComponent {

	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Receives the grouped opening balances in initialize(); this class only writes to it.
	 */
	private final LoadedTransactions loadedTransactions;

	public TransactionsBalanceInitializer(LoadedTransactions loadedTransactions) {
		this.loadedTransactions = loadedTransactions;
	}

	@Override
	public void initialize() {
		// The level check keeps the message from being built when INFO logging is off.
		if (LOG.isInfoEnabled()) {
			LOG.info("Calculating summarized accounting transactions");
		}
        // When database writes are disabled, the summary tables are left as they are and the
        // balance is read from whatever they already hold.
        boolean dbWrite = RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled();
        // Summaries are rebuilt before the balance query below, so that query can see the freshly
        // computed rows.
        if (dbWrite) {
            // Сразу запускаем консолидацию транзакций перед загрузкой
            calculateSummarizedTransactions();
        }

		// Everything dated before this moment counts as the opening balance; later transactions
		// are not included here.
		Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
		if (LOG.isInfoEnabled()) {
			LOG.info("Loading base balances at date " + DateUtils.TIMESTAMP_FORMAT.format(periodStartDate));
		}
		// The grouped turnover is computed inside a Hibernate session, and exec hands the lambda's
		// result back to the caller.
		AmountMap<GroupKey, ProductValue> initialBalance = HibernateSession.exec(() -> {
			// Grouping uses every GroupField except the counterpart ones, so each key describes
			// one side of a transaction.
			Collection<GroupField> indexedFields =
				Arrays.stream(GroupField.values())
				      .filter(groupField -> !groupField.isCounterPart())
				      .collect(Collectors.toSet());
			// The range runs from DateUtils.MIN_DATE up to periodStartDate. With an empty filter
			// map no transactions are excluded, and the values are summed as ProductValue.
			return new DbTransactionsDao(RestoServiceLocator.get(EntityManager.class))
		             	.getTurnoverGroupedValue(DateUtils.MIN_DATE,
		             			periodStartDate,
		             			Collections.emptyMap(),
		             			indexedFields,
		             			ValueField.PRODUCT_VALUE);
		});

		// Only the plain map of amounts is handed over, not the AmountMap wrapper.
		loadedTransactions.setInitialBalance(initialBalance.getAmounts());
	}

	/**
	 * Удаляет "консолидированные" транзакции начиная с начала периода и досчитывает недостающие
	 */
	public static void calculateSummarizedTransactions() {
		// Truncated to the first day of the month. A period start on the 15th of month 8 gives the
		// 1st of month 8, which is where both loops below stop.
		LocalDate periodStartMonth = DateUtils.toLocalDate(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate()).withDayOfMonth(1);
        // The lambda below cannot assign local variables, so these holders carry the three query
        // results out of the session.
        AtomicReference<LocalDate> maxSumDateRef = new AtomicReference<>();
        AtomicReference<LocalDate> maxBalanceDateRef = new AtomicReference<>();
        AtomicReference<Date> minTransactionDateRef = new AtomicReference<>();

        // The deletes and the three aggregate queries share one session, so the maxima are read
        // after the stale rows are gone.
        HibernateSession.exec(() -> {
            // Raw JDBC is used for the bulk deletes, passing the month as a bound parameter.
            Connection connection = HibernateSession.getJDBCConnection();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Deleting summarized transactions starting from %s", periodStartMonth));
            }
            // Balances dated exactly at the period-start month are kept, because they only sum
            // months before it. Only later balances are removed.
            int affected = DBUtil.prepareAndExecuteUpdate(connection,
                    "DELETE FROM ATransactionBalance WHERE dateTo > ?", new Object[]{periodStartMonth});
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows deleted from ATransactionBalance", affected));
            }
            // Monthly sums starting at or after the period-start month are removed. The current,
            // still open period is always recomputed.
            affected = DBUtil.prepareAndExecuteUpdate(connection,
                            "DELETE FROM ATransactionSum WHERE dateFrom >= ?",
                            new Object[]{periodStartMonth});
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows deleted from ATransactionSum", affected));
            }

            // Проверяем, какой период уже посчитан
            maxSumDateRef.set((LocalDate) HibernateSession.get().createCriteria(ATransactionSum.class)
                    .setProjection(ATransactionSum.DATE_FROM.max()).uniqueResult());
            // These queries find the last summarized month, the last balance date and the earliest
            // transaction. Each is null when its table is empty.
            maxBalanceDateRef.set((LocalDate) HibernateSession.get().createCriteria(ATransactionBalance.class)
                    .setProjection(ATransactionBalance.DATE_TO.max()).uniqueResult());
            // AccountingTransaction.DATE returns a java.util.Date, unlike the LocalDate columns of
            // the two summary tables.
            minTransactionDateRef.set((Date) HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .setProjection(AccountingTransaction.DATE.min()).uniqueResult());

        });

        // With no transactions there is nothing to summarize. Any remaining summary rows are kept,
        // and no balance snapshots are created.
        if (minTransactionDateRef.get() == null) {
            LOG.info("AccountingTransaction is empty. Nothing to do");
            return;
        }

        // Both loops start from month granularity, so the earliest transaction is moved back to
        // the 1st of its month.
        LocalDate minTransactionMonth = DateUtils.toLocalDate(minTransactionDateRef.get()).withDayOfMonth(1);

        LocalDate maxSumMonth = maxSumDateRef.get();
        // Summaries resume right after the last stored month. The earliest transaction month is
        // used instead when nothing is stored yet or the stored data ends before it. Example: sums
        // exist through month 5, transactions start in month 2, and the period starts in month 8.
        // Months 6 and 7 are summarized.
        LocalDate firstMonthToSummarize = (maxSumMonth != null && !maxSumMonth.isBefore(minTransactionMonth)) ?
                maxSumMonth.plusMonths(1) : minTransactionMonth;
        // The bound is exclusive, so the period-start month itself is never summarized. Each month
        // is inserted in its own session.
        for (LocalDate month = firstMonthToSummarize; month.isBefore(periodStartMonth); month = month.plusMonths(1)) {
            summarizeMonth(month);
        }

        // Balances are built only after the monthly loop, because summarizeRollup reads
        // ATransactionSum and needs every month before each snapshot.
        LocalDate maxBalanceMonth = maxBalanceDateRef.get();
        // The next snapshot falls six months after the last stored one, rounded to a half-year
        // start. With no usable snapshot, the half-year containing the first transaction is used.
        // Example: first transaction in month 3 gives a first snapshot on the 1st of month 1, then
        // the 1st of month 7.
        LocalDate firstRollupToSummarize = (maxBalanceMonth != null && !maxBalanceMonth.isBefore(minTransactionMonth)) ?
                roundToHalfYear(maxBalanceMonth.plusMonths(6)) : roundToHalfYear(minTransactionMonth);
        // A snapshot dated exactly at the period-start month is still produced only if that month
        // falls on a half-year boundary. Otherwise the last snapshot comes before it.
        for (LocalDate month = firstRollupToSummarize; month.isBefore(periodStartMonth); month = month.plusMonths(6)) {
            summarizeRollup(month);
        }
	}

	/**
	 * Inserts one ATransactionSum row per group key for transactions in the half-open month
	 * [fromDate, fromDate + 1 month). It runs a single INSERT ... SELECT in its own session.
	 */
	private static void summarizeMonth(LocalDate fromDate) {
        HibernateSession.exec(() -> {
            // Runs before any SQL. If the check fails the exception stops this session and no rows
            // are written.
            assertAllGroupFieldsImplemented();
            Connection connection = HibernateSession.getJDBCConnection();

            // Each inserted row receives an id from the database's own GUID function, chosen for
            // the connected dialect.
            String newIdFunction = DBUtil.getGuidNewIdFunction(connection);
            // The month-start expression is chosen per dialect: date_trunc on PostgreSQL, or the
            // DATEADD/DATEDIFF form otherwise. Both map any "date" to the first instant of its
            // month.
            String dateRoundToMonth = DBUtil.isPostgreSQL(connection) ?
                    "date_trunc('month', \"date\")" :
                    "DATEADD(MONTH, DATEDIFF(MONTH, 0, \"date\"), 0)";

            // Each transaction is split into two rows. The from side has negated amount, sum and
            // sumNds; the to side keeps them positive. The *Alternative columns fall back to the
            // other side's counteragent or product when a side has none. NULL values count as 0 in
            // the totals.
            String sql =
                    "  INSERT INTO ATransactionSum (                                                         \n" +
                            "              id                                                                        \n" +
                            "            , dateFrom                                                                  \n" +
                            "            , account                                                                   \n" +
                            "            , counteragent                                                              \n" +
                            "            , counteragentAlternative                                                   \n" +
                            "            , product                                                                   \n" +
                            "            , productAlternative                                                        \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , amount                                                                    \n" +
                            "            , sum                                                                       \n" +
                            "            , sumNds                                                                    \n" +
                            "            )                                                                           \n" +
                            "       SELECT %1$s AS id                                                                \n" +
                            "            , %2$s AS dateFrom                                                          \n" +
                            "            , account                                                                   \n" +
                            "            , counteragent                                                              \n" +
                            "            , counteragentAlternative                                                   \n" +
                            "            , product                                                                   \n" +
                            "            , productAlternative                                                        \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , SUM(COALESCE(amount, 0)) AS amount                                        \n" +
                            "            , SUM(COALESCE(\"sum\", 0)) AS \"sum\"                                      \n" +
                            "            , SUM(COALESCE(sumNds, 0)) AS sumNds                                        \n" +
                            "         FROM (                                                                         \n" +
                            "       SELECT date                                                                      \n" +
                            "            , from_account AS account                                                   \n" +
                            "            , from_counteragent AS counteragent                                         \n" +
                            "            , COALESCE(from_counteragent, to_counteragent) AS counteragentAlternative   \n" +
                            "            , from_product AS product                                                   \n" +
                            "            , COALESCE(from_product, to_product) AS productAlternative                  \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , -from_amount AS amount                                                    \n" +
                            "            , -\"sum\" AS \"sum\"                                                       \n" +
                            "            , -sumNds AS sumNds                                                         \n" +
                            "         FROM AccountingTransaction at_from                                             \n" +
                            "    UNION ALL                                                                           \n" +
                            "       SELECT date                                                                      \n" +
                            "            , to_account AS account                                                     \n" +
                            "            , to_counteragent AS counteragent                                           \n" +
                            "            , COALESCE(to_counteragent, from_counteragent) AS counteragentAlternative   \n" +
                            "            , to_product AS product                                                     \n" +
                            "            , COALESCE(to_product, from_product) AS productAlternative                  \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , to_amount AS amount                                                       \n" +
                            "            , \"sum\" AS \"sum\"                                                        \n" +
                            "            , sumNds AS sumNds                                                          \n" +
                            "         FROM AccountingTransaction at_to                                               \n" +
                            "        ) at                                                                            \n" +
                            "        WHERE ? <= \"date\" AND \"date\" < ?                                            \n" +
                            "     GROUP BY %2$s                                                                      \n" +
                            "            , account                                                                   \n" +
                            "            , counteragent                                                              \n" +
                            "            , counteragentAlternative                                                   \n" +
                            "            , product                                                                   \n" +
                            "            , productAlternative                                                        \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            ";\n";
            // %1$s becomes the id function. %2$s, the month expression, is placed in both the
            // SELECT list and the GROUP BY, so every row of one month gets the same dateFrom.
            sql = String.format(sql, newIdFunction, dateRoundToMonth);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Calculating summarized transactions (ATransactionSum) in interval: %s..%s",
                        fromDate, fromDate.plusMonths(1)));
            }
            // The two bound values are the start and end of the month. Example: fromDate on the
            // 1st of month 6 selects dates from then up to, but not including, the 1st of month 7.
            int affected = DBUtil.prepareAndExecuteUpdate(connection, sql, new Object[]{fromDate, fromDate.plusMonths(1)});
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows affected", affected));
            }

        });
    }

    /**
     * Inserts one ATransactionBalance row per group key dated forDate. Its totals are the sum of
     * every ATransactionSum row whose month starts before forDate, so each snapshot is cumulative
     * from the start.
     */
    private static void summarizeRollup(LocalDate forDate) {
        HibernateSession.exec(() -> {
            // Checked again because this query groups by the same fixed column list as the monthly
            // one.
            assertAllGroupFieldsImplemented();
            Connection connection = HibernateSession.getJDBCConnection();

            // Only the id function is formatted in; both dates are bound parameters.
            String newIdFunction = DBUtil.getGuidNewIdFunction(connection);

            // SUM is applied without COALESCE because the monthly rows were already written with
            // NULLs turned into zeros. The dateFrom value is cast to date before comparing with
            // the bound date.
            String sql =
                    "  INSERT INTO ATransactionBalance (                 \n" +
                            "              id                                    \n" +
                            "            , dateTo                                \n" +
                            "            , account                               \n" +
                            "            , counteragent                          \n" +
                            "            , counteragentAlternative               \n" +
                            "            , product                               \n" +
                            "            , productAlternative                    \n" +
                            "            , department                            \n" +
                            "            , conception                            \n" +
                            "            , cashFlowCategory                      \n" +
                            "            , amount                                \n" +
                            "            , sum                                   \n" +
                            "            , sumNds                                \n" +
                            "            )                                       \n" +
                            "       SELECT %1$s AS id                            \n" +
                            "            , ? AS dateTo                           \n" +
                            "            , account                               \n" +
                            "            , counteragent                          \n" +
                            "            , counteragentAlternative               \n" +
                            "            , product                               \n" +
                            "            , productAlternative                    \n" +
                            "            , department                            \n" +
                            "            , conception                            \n" +
                            "            , cashFlowCategory                      \n" +
                            "            , SUM(amount) AS amount                 \n" +
                            "            , SUM(\"sum\") AS sum                   \n" +
                            "            , SUM(sumNds) AS sumNds                 \n" +
                            "         FROM ATransactionSum                       \n" +
                            "        WHERE CAST(dateFrom AS date) < ?            \n" +
                            "     GROUP BY account                               \n" +
                            "            , counteragent                          \n" +
                            "            , counteragentAlternative               \n" +
                            "            , product                               \n" +
                            "            , productAlternative                    \n" +
                            "            , department                            \n" +
                            "            , conception                            \n" +
                            "            , cashFlowCategory                      \n" +
                            ";\n";
            sql = String.format(sql, newIdFunction);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Calculating balance (ATransactionBalance) for date: %s", forDate));
            }
            // forDate is bound twice: once as the stored dateTo and once as the exclusive upper
            // bound on dateFrom.
            int affected = DBUtil.prepareAndExecuteUpdate(connection, sql, new Object[]{forDate, forDate});
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows affected", affected));
            }

        });
    }

    /**
     * Если будут добавлены/удалены какие-то поля в enum GroupField, нужно обновить запросы для их обработки
     * в initializer или удалить эту проверку
     */
    private static void assertAllGroupFieldsImplemented() {
        // Validate.isTrue throws IllegalArgumentException, naming the current constants, when
        // GroupField does not have exactly 7 values.
        Validate.isTrue(GroupField.values().length == 7,
                "Not all of the grouping fields are implemented: %s", Arrays.deepToString(GroupField.values()));
    }

    /**
     * Moves a date to the 1st of January or the 1st of July of its year. Example: month 9 gives (8
     * / 6) * 6 + 1 = 7; month 6 gives (5 / 6) * 6 + 1 = 1.
     */
    @NotNull
    private static LocalDate roundToHalfYear(@NotNull LocalDate date) {
        return date
                .withMonth((((date.getMonthValue() - 1) / 6) * 6) + 1)
                .withDayOfMonth(1);
    }

}
