/*
 * Flattens a CurrencyRate into the currency id, the rate and an optional start and end as Joda
 * LocalDateTime values, for passing rates outward. The id and rate are final, and the dates stay
 * null when unset.
 */
package resto.front.currency;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClass
public class CurrencyRateDto {
    @NotNull
    private final Guid currencyId;
    @NotNull
    private final BigDecimal rate;
    @DefaultNull
    @Nullable
    private LocalDateTime dateFrom;
    @DefaultNull
    @Nullable
    private LocalDateTime dateTo;

    /**
     * Java needs every final field assigned in each constructor, hence the explicit nulls here.
     */
    @SuppressWarnings("unused")
    protected CurrencyRateDto() {
        this.currencyId = null;
        this.rate = null;
    }

    public CurrencyRateDto(@NotNull Guid currencyId, @NotNull BigDecimal rate, @Nullable LocalDateTime dateFrom, @Nullable LocalDateTime dateTo) {
        this.currencyId = currencyId;
        this.rate = rate;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    /**
     * The start goes through the Joda LocalDateTime constructor, which reads a null Date as the
     * current moment. A missing end comes through as null.
     */
    public CurrencyRateDto(@NotNull CurrencyRate currencyRate) {
        // Reads the id of the rate's currency, which getCurrency marks as not null.
        this(
                currencyRate.getCurrency().getId(),
                currencyRate.getRate(),
                new LocalDateTime(currencyRate.getDateFrom()),
                currencyRate.getDateTo() == null ? null : new LocalDateTime(currencyRate.getDateTo())
        );
    }

    @NotNull
    public Guid getCurrencyId() {
        return currencyId;
    }

    @NotNull
    public BigDecimal getRate() {
        return rate;
    }

    @Override
    public String toString() {
        // Only the id and rate are printed; the dates are left out of this text.
        return Objects.toStringHelper(this)
                .add("currencyId", currencyId)
                .add("rate", rate)
                .toString();
    }
}
