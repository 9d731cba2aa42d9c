/*
 * Carries an amount together with its original amount and the optional currency and rate used.
 * Equality and hashing take the two sums and the currency, and the rate plays no part in them or
 * in toString. Ordering goes by sum alone.
 */
package resto.front.currency;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.utils.DecimalUtils;

/**
 * Сумма в валюте вместе с курсом
 */
@DataClass
public class SumInCurrency implements Comparable<SumInCurrency> {

    /**
     * Only sum and originalSum are marked for Jackson; currency and rate carry no such mark.
     */
    @JsonProperty
    @NotNull
    private BigDecimal sum;
    @JsonProperty
    @NotNull
    private BigDecimal originalSum;

    @Nullable
    private CurrencyEntity currency;

    @Nullable
    private BigDecimal currencyRate;

    protected SumInCurrency() {
    }

    public SumInCurrency(@NotNull BigDecimal sum, @NotNull BigDecimal originalSum, @Nullable CurrencyEntity currency, @Nullable BigDecimal currencyRate) {
        this.sum = sum;
        this.originalSum = originalSum;
        this.currency = currency;
        this.currencyRate = currencyRate;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getOriginalSum() {
        return originalSum;
    }

    public void setOriginalSum(@NotNull BigDecimal originalSum) {
        this.originalSum = originalSum;
    }

    @Nullable
    public CurrencyEntity getCurrency() {
        return currency;
    }

    public void setCurrency(@Nullable CurrencyEntity currency) {
        this.currency = currency;
    }

    @Nullable
    public BigDecimal getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(@Nullable BigDecimal currencyRate) {
        this.currencyRate = currencyRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SumInCurrency that = (SumInCurrency) o;
        // The sums are compared through DecimalUtils.areEqual rather than BigDecimal.equals, and
        // the currency through its own equals.
        return DecimalUtils.areEqual(sum, that.sum) &&
               DecimalUtils.areEqual(originalSum, that.originalSum) &&
               Objects.equals(currency, that.currency);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sum, originalSum, currency);
    }

    @Override
    public int compareTo(SumInCurrency o) {
        // equals returns false for null, so a null argument reaches the next branch and gets -1,
        // placing this object before it.
        if (equals(o)) {
            return 0;
        } else if (o == null) {
            return -1;
        }
        // BigDecimal.compareTo ignores scale, so sums of 10.0 and 10.00 with different original
        // sums give 0 here although equals is false.
        return sum.compareTo(o.getSum());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sum", sum)
                .add("originalSum", originalSum)
                .add("currency", currency)
                .toString();
    }
}
