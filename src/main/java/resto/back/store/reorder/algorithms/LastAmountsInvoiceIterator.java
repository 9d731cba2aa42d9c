/*
 * Gathers the last incoming amount and supplier per store and product for a date. It runs the
 * inherited invoice iteration with a LastAmountsIncomeProcessor that writes into a fresh map.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.front.User;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class LastAmountsInvoiceIterator extends LastIncomesInvoiceIterator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public LastAmountsInvoiceIterator(@Nullable User supplier) {
        super(supplier);
    }

    @NotNull
    public Map<StoreProductPair, Pair<User, BigDecimal>>
    getAmounts(@NotNull Date date,
               @NotNull Collection<StoreProductPair> productsAndStores) {
        LOG.debug("getAmounts begin");
        Map<StoreProductPair, Pair<User, BigDecimal>> resultAmounts = Maps.newHashMap();
        // The processor fills resultAmounts as a side effect. A pair for which no income was
        // found, either in the invoices or in the cache, is absent from the returned map.
        iterate(date, productsAndStores, new LastAmountsIncomeProcessor(supplier, resultAmounts));
        LOG.debug("getAmounts end");
        return resultAmounts;
    }
}
