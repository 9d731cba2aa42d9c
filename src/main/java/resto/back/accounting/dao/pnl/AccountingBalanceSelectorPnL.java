/*
 * Computes net accounting balances (incoming turnover minus outgoing turnover) grouped by date,
 * department and conception. selectBalanceForDateDepartmentConception calls selectTurnover twice
 * with identical filters, once for the "to" side and once for the "from" side. It then subtracts
 * the two per key using the aggregation strategy's vector space and drops keys whose net is zero.
 * selectTurnover reads only the key parts that the comparator has projections for, runs the
 * criteria, and merges rows with equal keys into a TreeMap ordered by that comparator. Because of
 * this, the comparator decides both the order of the result and which keys count as the same.
 */
package resto.back.accounting.dao.pnl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.Criteria;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.dao.AccountingBalanceSelector;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.RestoTempSession;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.AdditiveGroup;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Accounting selector. Selects accounting system status and performs transaction amounts aggregation by given parameters
 */
public class AccountingBalanceSelectorPnL {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Builds balance for each date, department and conception
     * in given date range.
     * @param dateCriteria date interval
     * @param keyComparator comparator of keys of returned map
     * @param transactionAggregationStrategy how transactions are aggregated before appearing in returned map values
     * @param accountSpecification accounting transaction filter
     * @param departments corporal departments
     * @param conceptions conceptions
     * @param includeNullConception include balance without conception
     * @return map. Keys are date, department and conception combinations. Values are formed after
     * selecting "to" and "from" turnovers for the account specification and subtracting
     * the "from" turnover from the "to" turnover.
     */
    public static Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> selectBalanceForDateDepartmentConception(
        IntervalCriteria<Date> dateCriteria,
        final PnLAccountingSelectorComparator keyComparator,
        TransactionAggregationStrategy<AmountMap<Account, BigDecimal>> transactionAggregationStrategy,
        AccountingTransactionSpecification accountSpecification,
        Collection<DepartmentEntity> departments,
        @Nullable Collection<Conception> conceptions,
        boolean includeNullConception
    ) {
        Collection<Conception> conceptionsIncludeNull;

        if (conceptions == null) {
            // Passed unchanged to selectTurnover as the conception filter.
            conceptionsIncludeNull = null; // All conceptions
        } else if (includeNullConception) {
            // Copying keeps the caller's collection unchanged; the null added next lets
            // transactions without a conception match too.
            conceptionsIncludeNull = new ArrayList<>(conceptions);
            conceptionsIncludeNull.add(null);
        } else {
            conceptionsIncludeNull = conceptions;
        }

        // Result is "to" turnover minus "from" turnover
        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> turnoverTo = selectTurnover(
                true, dateCriteria,
                keyComparator,
                transactionAggregationStrategy,
                accountSpecification,
                departments, conceptionsIncludeNull);

        // Differs from the call above only in toFlag, so both maps use the same key scheme and
        // ordering.
        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> turnoverFrom = selectTurnover(
                false, dateCriteria,
                keyComparator,
                transactionAggregationStrategy,
                accountSpecification,
                departments, conceptionsIncludeNull);

        DecimalVectorSpace<AmountMap<Account, BigDecimal>> resultGroup = transactionAggregationStrategy.getResultGroup();

        // Iterates only over "from" keys; keys that appear only in the "to" map stay as they are,
        // with their full positive turnover.
        for (Map.Entry<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> entry : turnoverFrom.entrySet()) {

            // The "to" map is a TreeMap, so this lookup matches by the comparator, not by equals.
            AmountMap<Account, BigDecimal> amountMap = turnoverTo.get(entry.getKey());

            AmountMap<Account, BigDecimal> valueFrom = entry.getValue();
            if (valueFrom == null) valueFrom = resultGroup.createZero();

            // A key found only in the "from" map gets the negated value. For example, to 100 and
            // from 30 gives 70, while from 30 alone gives -30.
            amountMap = amountMap == null
                    ? resultGroup.negate(valueFrom)
                    : resultGroup.subtract(amountMap, valueFrom);

            // Zero balances are removed, so the result holds no all-zero entries.
            if (resultGroup.isZero(amountMap)) {
                turnoverTo.remove(entry.getKey());
            } else {
                turnoverTo.put(entry.getKey(), amountMap);
            }
        }

        return turnoverTo;
    }

    /**
     * Returns the total turnover of one side of the transactions (the "to" side when toFlag is
     * true), keyed by the date, department and conception parts the comparator projects.
     */
    private static Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> selectTurnover(
        boolean toFlag,
        IntervalCriteria<Date> dateCriteria,
        final PnLAccountingSelectorComparator keyAndComparator,
        TransactionAggregationStrategy<AmountMap<Account, BigDecimal>> transactionAggregationStrategy,
        AccountingTransactionSpecification accountingSpecification,
        @Nullable Collection<DepartmentEntity> departments,
        @Nullable Collection<Conception> conceptions
    ) {
        // Properties of the "from" or "to" part of AccountingTransaction, depending on toFlag
        AccountingTransaction.Part part = AccountingTransaction.getPartProperties(toFlag);

        // These wrappers give the specification the account, counteragent and product columns of
        // the chosen side.
        PropertyInCriteriaEntity<Account> accountProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getAccount());
        PropertyInCriteriaEntity<User> counteragentProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getCounteragent());
        PropertyInCriteriaEntity<Product> productProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getProduct());

        // The temporary session is closed by try-with-resources; its detached sub-query count
        // appears in the trace log.
        try (RestoTempSession restoTempSession = RestoTempSession.newInstance()) {
            final ProjectionBuilder builder = new ProjectionBuilder();
            // Aggregated amounts projection for the query type inferred from toFlag
            TypedProjection<AmountMap<Account, BigDecimal>> projResult =
                    transactionAggregationStrategy
                            .getProjection(AccountingTransactionQueryType
                                    .forToFlag(toFlag));
            // Key projections, as far as they are set
            if (keyAndComparator.getDateProjection() != null) {
                // Only key projections that are set are added, so every row carries just those key
                // parts.
                builder.append(keyAndComparator.getDateProjection());
            }
            if (keyAndComparator.getDepartmentProjection() != null) {
                builder.append(keyAndComparator.getDepartmentProjection());
            }
            if (keyAndComparator.getConceptionProjection() != null) {
                builder.append(keyAndComparator.getConceptionProjection());
            }
            // The amount projection is appended after the key projections, and each row reads it
            // back by the same projection object.
            builder.append(projResult);

            final Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                    .add(AccountingBalanceSelector.AT_DEPARTMENT.isIn(departments))
                    .add(AccountingBalanceSelector.AT_CONCEPTION.isIn(conceptions));
            // Without a specification, no account, counteragent or product filter is applied.
            if(accountingSpecification != null) {
                criteria.add(accountingSpecification.getCriterion(
                    accountProperty,
                    counteragentProperty,
                    productProperty,
                    AccountingTransactionQueryType.forToFlag(toFlag))
                );
            }

            if (LOG.isTraceEnabled())
                LOG.trace.format("selectTurnoverPart(%6s): %s (%d detached parts)",
                        toFlag ? "to" : "from", criteria, restoTempSession.getSubQueriesCount());

            final List<CriteriaResult> resultList = builder.buildAndList(criteria);

            // Summing rows with equal keys
            final Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> periodAmountMap =
                    new TreeMap<>(keyAndComparator);
            DecimalVectorSpace<AmountMap<Account, BigDecimal>> resultGroup = transactionAggregationStrategy.getResultGroup();
            for (CriteriaResult row : resultList) {
                
                // A key part that has no projection is null in every key, so it never separates
                // rows.
                final Date date = keyAndComparator.getDateProjection() == null ? null : row.get(keyAndComparator.getDateProjection());
                
                final DepartmentEntity department = keyAndComparator.getDepartmentProjection() == null ? null 
                        : row.get(keyAndComparator.getDepartmentProjection());
                
                final Conception conception = keyAndComparator.getConceptionProjection() == null ? null 
                        : row.get(keyAndComparator.getConceptionProjection());
                
                final DateDepartmentConceptionStructure key = new DateDepartmentConceptionStructure(date, department, conception);
                AmountMap<Account, BigDecimal> result = row.get(projResult);
                // Add to the previous sum for the same key
                AmountMap<Account, BigDecimal> previousResult = periodAmountMap.get(key);
                // Rows whose keys compare as equal are added together through the strategy's
                // group, not overwritten.
                if (previousResult != null) {
                    result = resultGroup.add(previousResult, result);
                }
                periodAmountMap.put(key, result);
            }

            return periodAmountMap;
        }
    }

}
