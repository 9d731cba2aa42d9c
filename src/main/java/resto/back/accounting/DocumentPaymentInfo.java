/*
 * Value object that pairs a document's sum to pay with the date of its last transaction, which may
 * be null. Equality and hashing are written by hand so that sums are compared through
 * DecimalUtils.
 */
package resto.back.accounting;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class DocumentPaymentInfo {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal sumToPay;

    @Nullable
    private final Date lastTransactionDate;

    /**
     * Leaves both fields null, so getSumToPay can return null on an instance built this way.
     */
    @ConstructorWithoutArgs
    protected DocumentPaymentInfo() {
        sumToPay = null;
        lastTransactionDate = null;
    }

    public DocumentPaymentInfo(@org.jetbrains.annotations.NotNull BigDecimal sumToPay, @Nullable Date lastTransactionDate) {
        this.sumToPay = sumToPay;
        this.lastTransactionDate = DateUtils.copyDate(lastTransactionDate);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumToPay() {
        return sumToPay;
    }

    @Nullable
    public Date getLastTransactionDate() {
        return lastTransactionDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared with getClass, an instance of a subclass never equals a
        // plain DocumentPaymentInfo.
        if (o == null || getClass() != o.getClass()) return false;
        DocumentPaymentInfo that = (DocumentPaymentInfo) o;
        // Sums are compared with DecimalUtils.areEqual and dates with Objects.equals, which treats
        // two null dates as equal.
        return DecimalUtils.areEqual(sumToPay, that.sumToPay) && Objects.equals(lastTransactionDate, that.lastTransactionDate);
    }

    @Override
    public int hashCode() {
        // Hashes the sum through DecimalUtils.hashCode so that the hash matches the areEqual test
        // in equals; change both together.
        return Objects.hash(DecimalUtils.hashCode(sumToPay), lastTransactionDate);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sumToPay", sumToPay)
                .add("fullPaymentDate", lastTransactionDate)
                .toString();
    }
}
