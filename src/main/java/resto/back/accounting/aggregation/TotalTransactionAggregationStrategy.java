/*
 * Collapses a query to one ungrouped total: no group fields are passed, so each projected row
 * carries only the value, which is converted from Decimal to BigDecimal and added in the plain
 * decimal vector space.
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
import resto.utils.math.Decimal;

class TotalTransactionAggregationStrategy extends SimpleTransactionAggregationStrategy<Decimal, BigDecimal> {

    protected TotalTransactionAggregationStrategy(@NotNull ValueField valueField) {
        super(valueField);
    }

    @Override
    public DecimalVectorSpace<BigDecimal> getResultGroup() {
        return DecimalVectorSpace.DECIMALS;
    }

    @Override
    protected BigDecimal transformResult(Account account, User counteragent, Product product, DepartmentEntity department, Decimal amount) {
        // The row context arguments are ignored because nothing is grouped.
        return DecimalUtils.toBigDecimal(amount);
    }
}
