/*
 * Keys each query row the same way as the decimal grouped strategy, but the value is fixed to the
 * PRODUCT_VALUE field and entries stay ProductValue objects instead of BigDecimal. Both the result
 * vector space and every per-row map are built on ProductValue.VECTOR_SPACE, so maps from
 * different rows can be added together.
 */
package resto.back.accounting.aggregation;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.math.AmountMapVectorSpace;

abstract class ProductValueAggregationStrategy<TKey> extends SimpleTransactionAggregationStrategy<ProductValue, AmountMap<TKey, ProductValue>> {

    protected ProductValueAggregationStrategy(GroupField... groupFields) {
        super(ValueField.PRODUCT_VALUE, groupFields);
    }

    @Override
    public DecimalVectorSpace<AmountMap<TKey, ProductValue>> getResultGroup() {
        return (DecimalVectorSpace) new AmountMapVectorSpace(ProductValue.VECTOR_SPACE);
    }

    @Override
    protected AmountMap<TKey, ProductValue> transformResult(Account account, User counteragent, Product product,
                                                            DepartmentEntity department, ProductValue amount) {
        TKey key = getKey(account, counteragent, product, department);
        // The map is created empty and filled only when a key exists, so a rejected row still
        // returns a non-null map over the same vector space.
        AmountMap<TKey, ProductValue> result = AmountMap.newInstance(ProductValue.VECTOR_SPACE);
        if (key != null) {
            result.add(key, amount);
        }
        return result;
    }

    protected abstract TKey getKey(Account account, User counteragent, Product product, DepartmentEntity department);
}
