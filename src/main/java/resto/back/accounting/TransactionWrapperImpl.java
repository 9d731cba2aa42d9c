/*
 * Wraps an AccountingTransaction as one of its two sides, chosen by the flag passed to the
 * constructor. Sum and NDS values are stored once on the transaction. The wrapper presents them
 * with a positive sign for the toFlag=true side and negated for the other, and setters undo that
 * sign. Equality and hashing depend only on the transaction id and the flag. The static wrap
 * method expands a stream of transactions into a stream of both sides of each.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class TransactionWrapperImpl extends AbstractTransactionWrapper {

    @NotNull
    private final AccountingTransaction transaction;

    /**
     * The flag goes to the superclass, which holds it as toFlag.
     */
    public TransactionWrapperImpl(@NotNull AccountingTransaction transaction, boolean flag) {
        super(flag);
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public Collection<TransactionWrapper> getCounterParts() {
        // Builds a new wrapper over the same transaction with the flag inverted, so the
        // counterpart shares every stored value but sees them with the opposite sign.
        TransactionWrapper counterTransaction = new TransactionWrapperImpl(transaction, !this.toFlag);
        return Collections.singleton(counterTransaction);
    }

    @Override
    @NotNull
    public AccountingTransaction get() {
        return transaction;
    }

    @Override
    @NotNull
    public AccountingTransactionPart getTransactionPart() {
        return transaction.getPart(toFlag);
    }

    @Override
    @NotNull
    public AccountingTransactionPart getSecondaryPart() {
        return transaction.getPart(!toFlag);
    }

    @Override
    @NotNull
    public BigDecimal getSum() {
        BigDecimal result = get().getSum();
        return toFlag ? result : result.negate(); // для части с toFlag = false возвращаем значение с обратным знаком
    }

    /**
     * Example: on the false side, setSum(10) stores -10, and getSum() on that side then returns 10
     * again.
     */
    @Override
    public void setSum(@NotNull BigDecimal newSum) {
        get().setSum(toFlag ? newSum : newSum.negate());
    }

    @NotNull
    @Override
    public BigDecimal getSumNds() {
        BigDecimal result = get().getSumNds();
        return toFlag ? result : result.negate(); // для части с toFlag = false возвращаем значение с обратным знаком
    }

    @Override
    public void setSumNds(@Nullable BigDecimal newSumNds) {
        // Null clears the transaction's NDS sum without any sign handling.
        if (newSumNds == null) {
            get().setSumNds(null);
        } else {
            get().setSumNds(toFlag ? newSumNds : newSumNds.negate());
        }
    }

    @Override
    @NotNull
    public Date getDate() {
        return get().getDate();
    }

    /**
     * Milliseconds since the epoch, read directly from the transaction's date.
     */
    public long getDateMillis() {
        return transaction.getDate().getTime();
    }

    public int getRevision() {
        return transaction.getRevision();
    }

    @Override
    public String toString() {
        return super.toString() + ' ' + get().getId();
    }

    @Override
    @NotNull
    public Guid getId() {
        return get().getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionWrapperImpl that = (TransactionWrapperImpl) o;

        // Two wrappers are equal only if they view the same side of transactions with equal ids.
        // The two sides of one transaction are therefore never equal.
        return toFlag == that.toFlag && transaction.getId().equals(that.transaction.getId());
    }

    @Override
    public int hashCode() {
        int result = transaction.getId().hashCode();
        // Example: with an id hash of h, the true side hashes to 31h + 1 and the false side to
        // 31h. This matches equals.
        result = 31 * result + (toFlag ? 1 : 0);
        return result;
    }

    /**
     * Yields each transaction twice, first as the false side and then as the true side. Input [A,
     * B] gives A(false), A(true), B(false), B(true). The returned iterator keeps its own state, so
     * one instance must not be shared across threads.
     */
    public static Iterator<TransactionWrapper> wrap(
            final Iterator<AccountingTransaction> iterator) {
        return new Iterator<TransactionWrapper>() {

            private AccountingTransaction current;

            @Override
            public boolean hasNext() {
                return current != null || iterator.hasNext();
            }

            @Override
            public TransactionWrapper next() {
                // A pending transaction means its false side was just returned; emit its true side
                // and clear the slot.
                if (current != null) {
                    TransactionWrapperImpl result = new TransactionWrapperImpl(current, true);
                    current = null;
                    return result;
                } else {
                    // Once the input is exhausted, this call leaves the error to the underlying
                    // iterator's next().
                    current = iterator.next();
                    return new TransactionWrapperImpl(current, false);
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
