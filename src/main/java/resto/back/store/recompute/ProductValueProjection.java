/*
 * Sums the sum, sumNds and amount columns of accounting transactions in one Hibernate criteria
 * projection and turns the three totals into a ProductValue. Which amount property is summed
 * depends on the query type given at construction.
 */
package resto.back.store.recompute;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.db.hibernate.TypedProjection;
import resto.utils.math.Decimal;

public class ProductValueProjection implements TypedProjection<ProductValue> {
    @NotNull
    private final AccountingTransactionQueryType atQueryType;

    public ProductValueProjection(@NotNull AccountingTransactionQueryType atQueryType) {
        this.atQueryType = atQueryType;
    }

    @Override
    public void appendTo(ProjectionList projectionList) {
        // The column order here is sum, sumNds, amount, and it must match the indexes read in
        // transformResult.
        AccountingTransaction.SUM.typedSum().appendTo(projectionList);
        AccountingTransaction.SUM_NDS.typedSum().appendTo(projectionList);
        atQueryType.getPartProperties().getAmount().typedSum().appendTo(projectionList);
    }

    @Override
    public ProductValue transformResult(List<Object> projectionResultList) {
        Decimal sum = (Decimal) projectionResultList.get(0);
        Object sumNdsObject = projectionResultList.get(1);
        // The summed sumNds may arrive as either Decimal or BigDecimal, so both are accepted and
        // converted to Decimal.
        Decimal sumNds = sumNdsObject instanceof Decimal
                         ? (Decimal) sumNdsObject
                         : Decimal.valueOf((BigDecimal) sumNdsObject);
        Decimal amount = (Decimal) projectionResultList.get(2);
        // The three-argument constructor takes sum, amount, sumNds, which is not the column order.
        return new ProductValue(sum, amount, sumNds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductValueProjection that = (ProductValueProjection) o;
        // Two projections are equal when they were built for the same query type, compared by
        // reference.
        return atQueryType == that.atQueryType;
    }

    @Override
    public int hashCode() {
        // The class name in the hash keeps this projection's hash apart from other objects hashed
        // on the same query type alone.
        return Objects.hash("ProductValueProjection", atQueryType);
    }
}
