/*
 * Fills in a missing currency code on an incoming corporation from the corporation already held
 * locally, but only when both currencies have the same ISO name. If the local corporation has no
 * currency, the incoming entity is left unchanged.
 */
package resto.front.currency.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.front.currency.Currency;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class CurrencyCodeProcessor extends AbstractDataProcessor<Corporation> {
    protected CurrencyCodeProcessor() {
        super(Corporation.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Corporation entity, ReplicationContext replicationContext) {
        Currency originalCurrency = CorporationService.getCorporation().getCurrency();
        if (originalCurrency == null) {
            return;
        }
        // A code already present on the incoming currency is never overwritten.
        if (entity.getCurrency().getCode() == null &&
                originalCurrency.getIsoName().equals(entity.getCurrency().getIsoName())) {
            entity.getCurrency().setCode(originalCurrency.getCode());
        }
    }

    @Override
    public String getChangeId() {
        return "CurrencyCodeProcessor";
    }
}
