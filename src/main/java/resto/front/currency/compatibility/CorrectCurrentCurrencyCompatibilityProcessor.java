/*
 * Rewrites an incoming corporation's currency before replication saves it. The ISO name
 * "RUB_wo_KOP" becomes plain "RUB", and a zero minimum denomination for that currency is raised to
 * one.
 */
package resto.front.currency.compatibility;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.front.currency.Currency;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class CorrectCurrentCurrencyCompatibilityProcessor extends AbstractDataProcessor<Corporation> {
    protected CorrectCurrentCurrencyCompatibilityProcessor() {
        super(Corporation.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Corporation incomingCorporation, ReplicationContext replicationContext) {
        // The base hook runs first, before the currency is rewritten.
        super.beforeEntitySavingOrUpdating(incomingCorporation, replicationContext);
        Currency incomingCurrency = incomingCorporation.getCurrency();
        if (incomingCurrency.getIsoName().equals("RUB_wo_KOP")) {
            incomingCurrency.setIsoName("RUB");
            // compareTo is used rather than equals, so a zero of any scale, such as 0.00, counts
            // as zero; any other denomination is kept.
            if (incomingCurrency.getMinimumDenomination().compareTo(BigDecimal.ZERO) == 0) {
                incomingCurrency.setMinimumDenomination(BigDecimal.ONE);
            }
        }
    }

    @Override
    public String getChangeId() {
        return "CorrectCurrentCurrencyCompatibilityProcessor";
    }
}
