/*
 * Turns each aggregated query row into a one-entry amount map, keyed by what the subclass's getKey
 * picks from the row's account, counteragent, product and department, with the decimal value
 * converted to BigDecimal. Rows whose key is null become an empty map. getResultGroup supplies the
 * vector space whose addition merges these per-row maps into one keyed total.
 */
package resto.back.accounting.aggregation;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.math.AmountMapVectorSpace;
import resto.utils.math.Decimal;

abstract class GroupedTransactionAggregationStrategy<TKey> extends
        SimpleTransactionAggregationStrategy<Decimal, AmountMap<TKey, BigDecimal>> {

    protected GroupedTransactionAggregationStrategy(@NotNull ValueField valueField, GroupField... groupFields) {
        super(valueField, groupFields);
    }

    @Override
    public DecimalVectorSpace<AmountMap<TKey, BigDecimal>> getResultGroup() {
        return (DecimalVectorSpace) AmountMapVectorSpace.createInstance();
    }

    @Override
    protected AmountMap<TKey, BigDecimal> transformResult(Account account, User counteragent, Product product, DepartmentEntity department, Decimal amount) {
        TKey key = getKey(account, counteragent, product, department);
        // A null key means the subclass rejects the row, so it yields an empty map and no entry is
        // stored under null.
        if (key == null) {
            return AmountMap.empty();
        } else {
            return AmountMap.singleton(key, DecimalUtils.toBigDecimal(DecimalUtils.guardNulls(amount)));
        }
    }

    protected abstract TKey getKey(Account account, User counteragent, Product product, DepartmentEntity department);
}
