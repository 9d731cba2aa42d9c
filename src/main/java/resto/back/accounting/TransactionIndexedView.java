/*
 * Indexes transaction wrappers into one sorted set per hash key, ordered by date, with wrappers of
 * the same date ordered by a dedicated comparator. For a key it answers the sum, Nds sum, amount
 * and combined value at a given date. A key with no set yields zero. Each key's set also carries a
 * base sum and base amount, which addBaseSumAndAmount accumulates and clearBaseSumAndAmount
 * zeroes.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.recompute.ProductValue;
import resto.index.DefaultIndexedView;
import resto.index.IdentityFunction;
import resto.index.IndexHashingStrategy;
import resto.index.KeyedSortedSet;

public class TransactionIndexedView<THashKey>
        extends DefaultIndexedView<TransactionWrapper, THashKey, Date, TransactionWrapper>
{
    public TransactionIndexedView(@NotNull String name,
                                  @NotNull Function<? super TransactionWrapper, THashKey> hashKeyFunction,
                                  @NotNull IndexHashingStrategy<? super THashKey> indexHashingStrategy,
                                  @NotNull Predicate<? super TransactionWrapper> dataPredicate) {

        // Elements are stored as themselves through IdentityFunction and keyed by
        // TransactionWrapper.FUNCTION_DATE. A null date sorts after all other dates.
        super(name,
                hashKeyFunction,
                indexHashingStrategy,
                dataPredicate,
                new IdentityFunction<>(),
                TransactionWrapper.SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR,
                TransactionWrapper.FUNCTION_DATE,
                Ordering.<Date>natural().nullsLast(),
                false);
    }

    @NotNull
    @Override
    protected KeyedSortedSet<TransactionWrapper, Date> newDataList() {
        return new TransactionSortedSet();
    }

    @Override
    @Nullable
    public TransactionSortedSet getElements(THashKey tHashKey) {
        return (TransactionSortedSet) super.getElements(tHashKey);
    }

    @NotNull
    public BigDecimal getTotalSum(THashKey key, Date dateAt) {
		final TransactionSortedSet list = getElements(key);
        return list != null ? list.getTotalSum(dateAt) : BigDecimal.ZERO;
    }

    @NotNull
    public BigDecimal getTotalSumNds(THashKey key, Date dateAt) {
		final TransactionSortedSet list = getElements(key);
        return list != null ? list.getTotalSumNds(dateAt) : BigDecimal.ZERO;
    }

    @NotNull
    public BigDecimal getTotalAmount(THashKey key, Date dateAt) {
		final TransactionSortedSet list = getElements(key);
        return list != null ? list.getTotalAmount(dateAt) : BigDecimal.ZERO;
    }

    @NotNull
    public ProductValue getTotalValue(THashKey key, Date dateAt) {
		final TransactionSortedSet list = getElements(key);
        // The ProductValue gets sum, amount and Nds sum in that constructor order, all read from
        // the same set. A key with no set gives ProductValue.ZERO.
        return list != null ? new ProductValue(list.getTotalSum(dateAt), list.getTotalAmount(dateAt), list.getTotalSumNds(dateAt)) : ProductValue.ZERO;
    }

    /**
     * Only notifies an existing set of the wrapper's date; nothing is created for an unknown key.
     */
    public void sumOrAmountChanged(TransactionWrapper wrapper) {
        THashKey key = this.hashKeyFunction.apply(wrapper);
        TransactionSortedSet list = getElements(key);
        if(list != null) {
            list.sumOrAmountChanged(wrapper.getDate());
        }
    }
    public void addBaseSumAndAmount(TransactionWrapper tr) {
        final BigDecimal sumInc = tr.getSum();
        final BigDecimal amountInc = tr.getAmount();
        // A wrapper whose sum and amount are both zero is skipped. Otherwise, if it passes
        // isIncluded for its key, the set is created on demand and the wrapper's values are added
        // to its base. For example, sum 5 and amount 2 raise base values of 10 and 3 to 15 and 5.
        if(sumInc.signum() != 0 || amountInc.signum() != 0) {
            THashKey key = this.hashKeyFunction.apply(tr);
            if(!isIncluded(tr, key))
                return;
            TransactionSortedSet list = (TransactionSortedSet) getOrCreateElements(key);
            list.setBaseSum(list.getBaseSum().add(sumInc));
            list.setBaseAmount(list.getBaseAmount().add(amountInc));
        }
    }

    public void clearBaseSumAndAmount() {
        for(THashKey key : this.getKeySet()) {
            TransactionSortedSet list = getElements(key);
            list.setBaseSum(BigDecimal.ZERO);
            list.setBaseAmount(BigDecimal.ZERO);
        }
    }

}
