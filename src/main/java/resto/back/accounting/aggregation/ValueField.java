/*
 * Enumerates which value of an accounting transaction is aggregated. Each constant bundles the
 * vector space its values add in, how to read it from a single transaction wrapper, how to get an
 * indexed total at a date, how to project it in a query, and how to convert a raw read value. The
 * generic accessors cast these untyped results, so callers choose the type that matches the
 * constant, such as Decimal-based values for SUM and ProductValue for PRODUCT_VALUE.
 */
package resto.back.accounting.aggregation;

import java.util.Date;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionIndexedView;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.ProductValueProjection;
import resto.db.hibernate.TypedProjection;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.math.Decimal;

/**
 * <p><b>Описание: </b>
 * Из чего собираться суммы транзакций (проводок)
 * </p>
 */
public enum ValueField {
    /**
     * The sum projection is the same for every query type, so the type argument is ignored.
     */
    SUM(
            DecimalVectorSpace.DECIMALS,
            TransactionWrapper::getSum,
            TransactionIndexedView::getTotalSum,
            atType -> AccountingTransaction.SUM.typedSum(),
            value -> DecimalUtils.toBigDecimal((Decimal) value)
    ),

    SUM_NDS(
            DecimalVectorSpace.DECIMALS,
            TransactionWrapper::getSumNds,
            TransactionIndexedView::getTotalSumNds,
            atType -> AccountingTransaction.SUM_NDS.typedSum(),
            Function.identity()
    ),

    /**
     * Unlike SUM, the projection is taken from the query type's part properties, so it depends on
     * the query type passed in.
     */
    AMOUNT(
            DecimalVectorSpace.DECIMALS,
            TransactionWrapper::getAmount,
            TransactionIndexedView::getTotalAmount,
            (atType) -> atType.getPartProperties().getAmount().typedSum(),
            value -> DecimalUtils.toBigDecimal((Decimal) value)
    ),

    /**
     * The projection is built from the query type by the ProductValueProjection constructor, and
     * read values are kept as ProductValue.
     */
    PRODUCT_VALUE(
            ProductValue.VECTOR_SPACE,
            TransactionWrapper::getProductValue,
            TransactionIndexedView::getTotalValue,
            ProductValueProjection::new,
            Function.identity()
    );

    @NotNull
    private DecimalVectorSpace<?> decimalVectorSpace;

    @NotNull
    private Function<TransactionWrapper, ?> valueFunction;

    @NotNull
    private TotalFunction<GroupKey, ?> totalFunction;

    @NotNull
    private Function<AccountingTransactionQueryType, TypedProjection<?>> projectionFunction;

    /**
     * Kept as a raw Function so readValue can apply it to a plain Object; SUM and AMOUNT convert
     * Decimal to BigDecimal, while SUM_NDS and PRODUCT_VALUE return the value unchanged.
     */
    @NotNull
    private Function readFunction;

    ValueField(
            @NotNull DecimalVectorSpace<?> decimalVectorSpace,
            @NotNull Function<TransactionWrapper, ?> valueFunction,
            @NotNull TotalFunction<GroupKey, ?> totalFunction,
            @NotNull Function<AccountingTransactionQueryType, TypedProjection<?>> projectionFunction,
            @NotNull Function<?, ?> readFunction
    ) {
        this.decimalVectorSpace = decimalVectorSpace;
        this.valueFunction = valueFunction;
        this.totalFunction = totalFunction;
        this.projectionFunction = projectionFunction;
        this.readFunction = readFunction;
    }

    @NotNull
    public <T> DecimalVectorSpace<T> getResultGroup() {
        // The cast is unchecked, so the caller's T must match this constant's value type or the
        // mismatch shows up only where the value is used.
        return (DecimalVectorSpace<T>) this.decimalVectorSpace;
    }

    @NotNull
    public <T> T getValue(@NotNull TransactionWrapper tr) {
        return (T) this.valueFunction.apply(tr);
    }

    @NotNull
    public <T> T getTotalValue(@NotNull TransactionIndexedView view, @NotNull GroupKey indexKey, @NotNull Date dateAt) {
        // Delegates to the per-constant method reference, such as
        // TransactionIndexedView::getTotalSum for SUM, with the view, group key and date.
        return (T) this.totalFunction.getTotal(view, indexKey, dateAt);
    }

    @NotNull
    public <T> TypedProjection<T> getProjection(@NotNull AccountingTransactionQueryType atQueryType) {
        return (TypedProjection<T>) this.projectionFunction.apply(atQueryType);
    }

    @NotNull
    <T> T readValue(@NotNull Object value) {
        // Only SUM and AMOUNT cast the argument to Decimal, so for them a value of another type
        // fails here.
        return (T) this.readFunction.apply(value);
    }

    /**
     * Lets three-argument method references on TransactionIndexedView serve as total functions,
     * which a standard java.util.function interface cannot express.
     */
    private interface TotalFunction<THashKey, TValue> {

        TValue getTotal(@NotNull TransactionIndexedView view, @NotNull THashKey indexKey, @NotNull Date dateAt);
    }
}
