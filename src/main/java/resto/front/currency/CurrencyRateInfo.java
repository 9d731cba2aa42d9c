/*
 * An embeddable pair of a currency and its rate, both optional, stored inside another entity.
 * Equality covers both values, with the rate compared and hashed through DecimalUtils. Ordering
 * returns zero for equal objects and otherwise goes by the rate alone.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.utils.DecimalUtils;

/**
 * Содержит информацию о курсе валюты
 */
@SuppressWarnings("NullableProblems")
@Embeddable
@AccessType("field")
@DataClassEntityField
public class CurrencyRateInfo implements Comparable<CurrencyRateInfo> {

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private CurrencyEntity currency;

    @DefaultNull
    @Nullable
    private BigDecimal currencyRate;

    public CurrencyRateInfo() {
    }

    public CurrencyRateInfo(CurrencyEntity currency, BigDecimal currencyRate) {
        this.currency = currency;
        this.currencyRate = currencyRate;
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
        // Comparing classes means an instance of a subclass never equals a plain CurrencyRateInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CurrencyRateInfo that = (CurrencyRateInfo) o;
        return Objects.equals(currency, that.currency) &&
               DecimalUtils.areEqual(currencyRate, that.currencyRate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(currency, DecimalUtils.hashCode(currencyRate));
    }

    @Override
    public int compareTo(CurrencyRateInfo o) {
        // Objects that are not equal are ordered by rate only, so both rates must be set, since
        // BigDecimal.compareTo fails on null. Two different currencies at rates 2 and 2.00 give 0
        // here although equals is false.
        if (this.equals(o)) {
            return 0;
        }
        return this.currencyRate.compareTo(o.getCurrencyRate());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("currency", currency)
                .add("currencyRate", currencyRate)
                .toString();
    }
}
