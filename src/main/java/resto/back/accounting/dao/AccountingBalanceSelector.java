/*
 * Computes accounting turnover or balance totals over a date interval, optionally broken down by
 * date buckets. selectTurnoverDetailedByDate validates arguments and picks the key projection,
 * selectTurnoverDetailed asks AccountingBalanceCriteria how to split the interval, and
 * selectTurnoverPart runs one Hibernate query per part and query type, returning amounts keyed by
 * date. The pieces are combined in an AmountMap: rollup and month-sum parts are added, raw parts
 * add incoming (TO) minus outgoing (FROM) amounts, and negated parts enter with flipped sign.
 * TransactionAggregationStrategy supplies the value projection per query type and the result group
 * used for zero and arithmetic.
 */
package resto.back.accounting.dao;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.reports.DateDetalizationHandler;
import resto.back.reports.DateDetalizationProjection;
import resto.back.store.Product;
import resto.chain.corporation.DateFormatSettings;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.RestoTempSession;
import resto.db.hibernate.ConstantProjection;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Используется, чтобы посчитать тот или иной отчет по проводкам.
 */
public class AccountingBalanceSelector {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	public static final PropertyInCriteriaEntity<DepartmentEntity> AT_DEPARTMENT = PropertyInCriteriaEntity.forAccountingTransactionSpecification(AccountingTransaction.DEPARTMENT);
	public static final PropertyInCriteriaEntity<Conception> AT_CONCEPTION = PropertyInCriteriaEntity.forAccountingTransactionSpecification(AccountingTransaction.CONCEPTION);


	@UsesDB
	public static <TResult> TResult selectTurnoverTotal(IntervalCriteria<Date> dateCriteria, TransactionAggregationStrategy<TResult> transactionAggregationStrategy, @Nullable AccountingTransactionSpecification transactionSpecification) {
		// Without a date detalization every row is keyed by the constant getTo(), so the map holds
		// at most one entry; an empty map, meaning no matching rows, yields the strategy's zero.
		Map<Date, TResult> periodAmountMap = selectTurnoverDetailedByDate(dateCriteria, null, null, transactionAggregationStrategy, transactionSpecification);
		if (periodAmountMap.isEmpty()) {
			return transactionAggregationStrategy.getResultGroup().createZero();
		}

		if (periodAmountMap.size() > 1) {
			throw Exceptions.illegalState("Too many results, expected one: %s", periodAmountMap);
		}

		return periodAmountMap.values().iterator().next();
	}

	@UsesDB
	public static <TResult> SortedMap<Date, TResult> selectTurnoverDetailedByDate(
			IntervalCriteria<Date> dateCriteria,
			@Nullable DateDetalizationHandler detalizationHandler,
			@Nullable DateFormatSettings settings,
			TransactionAggregationStrategy<TResult> transactionAggregationStrategy,
			@Nullable AccountingTransactionSpecification transactionSpecification) {
		// getTo() is needed both as the constant key when there is no detalization and as the
		// target date for choosing a rollup.
		Date dateTo = dateCriteria.getTo();
		if (dateTo == null) {
			throw Exceptions.illegalArgument("dateCriteria.getTo() == null");
		}

		if (detalizationHandler != null && settings == null) {
			throw Exceptions.illegalArgument("date detalization is not possible with businessDateSettings == null");
		}

		// A null projection here later disables precomputed sums as well, since they only apply
		// without a date breakdown.
		DateDetalizationProjection dateDetalizationProjection = detalizationHandler == null
				? null // без детализации по дате
				: detalizationHandler.getTypedProjection(settings, AccountingTransaction.DATE.getName());

		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("selectTurnoverDetailed(       %s): %s", dateCriteria, dateDetalizationProjection));
		}

		SortedMap<Date, TResult> map = selectTurnoverDetailed(dateCriteria, dateDetalizationProjection, Ordering.natural(), transactionAggregationStrategy, transactionSpecification);

		// стартовая дата выборки есть source дата, поэтому ее не показываем (например, чтобы при запросе за сутки не получить два периода)
		if (detalizationHandler != null) {
			// Each date that getAllDates returns for the range but the query did not produce is
			// added with the zero value, so empty buckets still appear in the result.
			List<Date> dates = detalizationHandler.getAllDates(dateCriteria.getFrom(), dateTo, settings);
			for (Date date : dates) {
				if (!map.containsKey(date)) {
					map.put(date, transactionAggregationStrategy.getResultGroup().createZero()); // ADDITION
				}
			}

			map.remove(dateCriteria.getFrom()); // EXCLUDING
		}

		if (!map.isEmpty()) {
			// Only the largest key is checked; if it lies after getTo(), its amount is re-keyed to
			// getTo() so no bucket lies outside the requested period.
			Date date = map.lastKey();
			if (date.after(dateCriteria.getTo())) { // переносим последнюю дату, если она выходит за пределы периода
				map.put(dateCriteria.getTo(), map.remove(date));
			}
		}

		return map;
	}

	private static <TResult> SortedMap<Date, TResult> selectTurnoverDetailed(
			@NotNull IntervalCriteria<Date> dateCriteria,
			@Nullable DateDetalizationProjection dateDetalizationProjection,
			Comparator<? super Date> keyComparator,
			TransactionAggregationStrategy<TResult> transactionAggregationStrategy,
			@Nullable AccountingTransactionSpecification specification) {

		// Precomputed rollups and month sums are skipped when the strategy projects counterpart
		// data or a date breakdown is requested, which leaves the whole range to raw-transaction
		// queries.
		boolean mayUsePrecomputedSums = !transactionAggregationStrategy.containsCounterPartProjection()
				&& dateDetalizationProjection == null;

		// если указана детализация по дате, то используем данную ;
		// если детализации нет, значит и так разбивки по дате не должно быть ;
		// значит, используем ConstantProjection(dateTo) - для единообразия типов обработки результатов запроса
		TypedProjection<Date> keyProjection = dateDetalizationProjection == null
				? ConstantProjection.getInstance(dateCriteria.getTo())
				: dateDetalizationProjection;

		// Negative criteria are allowed here, so the nearest rollup after the target may be chosen
		// and the turnover past the target subtracted.
		AccountingBalanceCriteria balanceCriteria = AccountingBalanceCriteria.create(mayUsePrecomputedSums, true, dateCriteria);

		// Accumulates all parts per key using the strategy's result group.
		AmountMap<Date, TResult> balance = AmountMap.newInstance(transactionAggregationStrategy.getResultGroup());

		// Из готовых сумм выбираем по всем period'ам
		for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getBalanceParts()) {
			// Balance parts are read from stored rollup balances at a single date.
			AmountMap<Date, TResult> amountMap = selectTurnoverPart(AccountingTransactionQueryType.ROLLUP, criteriaPart, keyProjection, transactionAggregationStrategy, specification);

			// добавляем к общей сумме
			balance.addAll(amountMap);
		}

		// Из предрассчитанных сумм берем итоги за месяцы
		for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getSumParts()) {
			// Sum parts are read from the precomputed monthly totals.
			AmountMap<Date, TResult> amountMap = selectTurnoverPart(AccountingTransactionQueryType.UNION, criteriaPart, keyProjection, transactionAggregationStrategy, specification);

			// добавляем к общей сумме
			balance.addAll(amountMap);
		}

		// Из обычных проводок считаем сумму в обе стороны
		for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getRawParts()) {
			// Both directions are queried for the same part; a negated part returns both already
			// negated, so the net of the pair is subtracted from the balance.
			AmountMap<Date, TResult> turnoverTo = selectTurnoverPart(AccountingTransactionQueryType.TO, criteriaPart, keyProjection, transactionAggregationStrategy, specification);
			AmountMap<Date, TResult> turnoverFrom = selectTurnoverPart(AccountingTransactionQueryType.FROM, criteriaPart, keyProjection, transactionAggregationStrategy, specification);

			// добавляем приход и вычитаем расход
			balance.addAll(turnoverTo);
			balance.subtractAll(turnoverFrom);
		}

		// Copying into a fresh TreeMap with the caller's ordering gives a mutable sorted map that
		// selectTurnoverDetailedByDate can fill and re-key.
		SortedMap<Date, TResult> result = new TreeMap<>(keyComparator);
		result.putAll(balance.getAmounts());
		return result;
	}

	private static <TKey, TResult> AmountMap<TKey, TResult> selectTurnoverPart(@NotNull AccountingTransactionQueryType atQueryType, @NotNull AccountingBalanceCriteria.CriteriaPart criteriaPart, @NotNull TypedProjection<TKey> keyTypedProjection, TransactionAggregationStrategy<TResult> transactionAggregationStrategy, @Nullable AccountingTransactionSpecification specification) {
		// The query type decides the persisted class, which side of the transaction the account,
		// counteragent and product properties refer to, and how the date range becomes a
		// criterion.
		AccountingTransaction.Part part = atQueryType.getPartProperties();

		PropertyInCriteriaEntity<Account> accountProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getAccount());
		PropertyInCriteriaEntity<User> counteragentProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getCounteragent());
		PropertyInCriteriaEntity<Product> productProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getProduct());

		// Получение проекции
        try (RestoTempSession restoTempSession = RestoTempSession.newInstance()) {
            // Получение представлений
            Criteria criteria = HibernateSession.get().createCriteria(atQueryType.getPersistedClass());
            // Key projection goes first and result projection second; each row is read back by
            // these same projection objects.
            ProjectionBuilder projectionBuilder = new ProjectionBuilder();

            // Проекция результатов
            TypedProjection<TResult> projResult = transactionAggregationStrategy.getProjection(atQueryType);

            // Добавление проекции по ключу
            projectionBuilder.append(keyTypedProjection);
            projectionBuilder.append(projResult);

            // Выборка от/до
            criteria.add(atQueryType.getDateCriterion(criteriaPart.getDateCriteria()));
            if (specification != null) {
                // The specification filters on the side chosen by the query type, so a TO query
                // and a FROM query for one part can match different transactions.
                criteria.add(specification.getCriterion(accountProperty, counteragentProperty, productProperty, atQueryType));
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace.format("selectTurnoverPart(%6s, %s, %s): %s (%d detached parts)", atQueryType.name(), criteriaPart.isNegate() ? "-" : "+", criteriaPart.getDateCriteria(), criteria, restoTempSession.getSubQueriesCount());
            }

            // Runs the query inside the temporary session, which is closed when the try block
            // ends.
            List<CriteriaResult> resultList = projectionBuilder.buildAndList(criteria);

            AmountMap<TKey, TResult> periodAmountMap = AmountMap.newInstance(transactionAggregationStrategy.getResultGroup());

            // Получение результатов
            for (CriteriaResult row : resultList) {
                TKey key = row.get(keyTypedProjection);
                TResult result = row.get(projResult);

                // Rows are accumulated per key in an AmountMap built on the strategy's result
                // group.
                periodAmountMap.add(key, result);
            }

            // The select function ignores its argument and returns the map built above; execute
            // applies AmountMap::negate only when the part is negated.
            return criteriaPart.execute(d -> periodAmountMap, AmountMap::negate);
        }
	}
}
