/*
 * Merges a store-income transaction with zero-amount incomes for the same account and product into
 * one transaction view. The constructor checks every input and then collects counter-part wrappers
 * from the base and from each zero income. The sum and VAT sum are computed on each call as the
 * base value minus the totals over those counter-parts. Identity, date and both parts come from
 * the base wrapper, and the setters throw. Equality depends on the base wrapper and the ordered
 * counter-part list.
 */
package resto.back.accounting.dao;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AbstractTransactionWrapper;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionWrapper;
import resto.db.Guid;
import resto.utils.Exceptions;
import resto.utils.Functions;

public class AggregatedTransactionWrapper extends AbstractTransactionWrapper {

    /**
     * Filled only in the constructor: the base wrapper's counter-parts first, if they were
     * included, then those of each zero income in iteration order.
     */
    @NotNull
    private final TransactionWrapper baseWrapper;
    @NotNull
    private final List<TransactionWrapper> counterParts;

    /**
     * Обертка, объединяющая базовую транзакцию со списком нулевых приходов
     * по тому же счету и продукту
     */
    public AggregatedTransactionWrapper(
        @NotNull TransactionWrapper baseWrapper,
        Collection<? extends TransactionWrapper> zeroIncomes) {
        // The aggregate takes the side of its base transaction.
        super(baseWrapper.isToFlag());
        // Any base wrapper that is not a store income is rejected with an
        // IllegalArgumentException.
        if (!baseWrapper.isStoreIncome()) {
            throw Exceptions.illegalArgument();
        }
        // All inputs are checked before any field is set, so one zero income with a different
        // account or product, or with a non-zero amount, rejects the whole aggregate.
        for (TransactionWrapper zeroIncome : zeroIncomes) {
            if (!Objects.equal(zeroIncome.getAccount(), baseWrapper.getAccount()) ||
                !Objects.equal(zeroIncome.getProduct(), baseWrapper.getProduct()) ||
                zeroIncome.getAmount().signum() != 0) {
                throw Exceptions.illegalArgument("Invalid zero income amount: %s", zeroIncome);
            }
        }
        this.baseWrapper = baseWrapper;
        this.counterParts = Lists.newArrayListWithExpectedSize(zeroIncomes.size());
        // контрпроводки основной проводки учитываются, только если у нее
        // ненулевое количество или ненулевая сумма
        if (baseWrapper.getSecondaryPart().getAmount().signum() != 0
            || baseWrapper.getSum().signum() != 0) {
            counterParts.addAll(baseWrapper.getCounterParts());
        }
        // Counter-parts of the zero incomes are always added, even when the base's own
        // counter-parts were left out.
        for (TransactionWrapper zeroIncome : zeroIncomes) {
            counterParts.addAll(zeroIncome.getCounterParts());
        }
    }

    @NotNull
    public TransactionWrapper getBaseWrapper() {
        return baseWrapper;
    }

    @Override
    @NotNull
    public Collection<TransactionWrapper> getCounterParts() {
        return counterParts;
    }

    @Override
    @NotNull
    public AccountingTransaction get() {
        return baseWrapper.get();
    }

    @Override
    @NotNull
    public Date getDate() {
        return baseWrapper.getDate();
    }

    @Override
    @NotNull
    public BigDecimal getSum() {
        // Example: a base sum of 100 with counter-parts summing to 30 and 20 gives 100 − 50 = 50.
        return baseWrapper.getSum().subtract(Functions.sum(counterParts, FUNCTION_SUM));
    }

    @Override
    public void setSum(@NotNull BigDecimal newSum) {
        // The sum is derived from the base and its counter-parts, so it cannot be set directly.
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public BigDecimal getSumNds() {
        // Uses the same subtraction as the sum, applied to VAT amounts.
        return baseWrapper.getSumNds().subtract(Functions.sum(counterParts, FUNCTION_SUM_NDS));
    }

    @Override
    public void setSumNds(@NotNull BigDecimal newSumNds) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public AccountingTransactionPart getTransactionPart() {
        return baseWrapper.getTransactionPart();
    }

    @Override
    @NotNull
    public AccountingTransactionPart getSecondaryPart() {
        return baseWrapper.getSecondaryPart();
    }

    @Override
    @NotNull
    public Guid getId() {
        return baseWrapper.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AggregatedTransactionWrapper)) return false;

        AggregatedTransactionWrapper that = (AggregatedTransactionWrapper) o;

        // The counter-part lists are compared in order, so the same parts collected in a different
        // order are not equal.
        return baseWrapper.equals(that.baseWrapper)
            && counterParts.equals(that.counterParts);

    }

    @Override
    public int hashCode() {
        return 31 * baseWrapper.hashCode() + counterParts.hashCode();
    }

    @Override
    public String toString() {
        return "aggregated " + super.toString();
    }

}
