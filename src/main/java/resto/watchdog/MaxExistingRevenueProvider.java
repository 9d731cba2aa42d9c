/*
 * Supplies the demo revenue check with monthly revenue figures and the currency, and tells it
 * whether to report to the remote service, so tests can replace them.
 */
package resto.watchdog;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import resto.front.currency.Currency;
import resto.utils.Pair;

public interface MaxExistingRevenueProvider {

    @NotNull
    Pair<BigDecimal, LocalDate> getFirstExceededOrMaxExistingRevenue(BigDecimal maxRevenueForDemo);

    @NotNull
    Currency getCurrency();

    boolean shouldCheckRestrictionOnIikoBiz();
}
