/*
 * Sells an outgoing invoice at the cost prices of its products. When the base class calls
 * prepareInvoice, the invoice is marked to recalculate sums by cost and, unless it is already
 * processed, its prices are recomputed. Unit costs come from store cost prices at the invoice's
 * incoming date, keyed by store, product, size and amount factor. Each is multiplied by the item
 * amount and run through document pricing with the invoice's pricing parameters.
 */
package resto.back.store.outgoingInvoice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.ProductSizeStoreKey;
import resto.back.store.StoreService;
import resto.db.Guid;
import resto.utils.EvaluableDecimalValue;

class OutgoingInvoiceByCostPricesSeller extends OutgoingInvoiceSellerBase {

    /**
     * Конструктор действия для продажи внутренних продуктовых накладных по себестоимости полученных продуктов
     * @param pricingParameters - параметры для расчета наценки
     */
    public OutgoingInvoiceByCostPricesSeller(PricingParameters pricingParameters) {
        super(pricingParameters);
    }

    @Override
    protected void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice){
        // The flag is set before the status check, so even a processed invoice ends up with it
        // true, overriding the false the base class set just before.
        outgoingInvoice.setRecalculateSumByCost(true);

        // Processed invoices keep their existing prices; only the flag above changes for them.
        if (outgoingInvoice.getStatus() != DocumentStatus.PROCESSED) {

            Map<Guid, PricingInfo> prices = getEvaluatedPricingInfos(outgoingInvoice);

            outgoingInvoice.recomputePricesByCost(prices);
        }
    }

    private Map<Guid, PricingInfo> getEvaluatedPricingInfos(OutgoingInvoice outgoingInvoice) {
        // Keys are collected into a set, so items sharing store, product, size and factor need
        // only one cost-price entry.
        Set<ProductSizeStoreKey> productKeys = outgoingInvoice.getItems().stream().map(this::getKeyOfItem).collect(Collectors.toSet());
        Map<ProductSizeStoreKey, EvaluableDecimalValue> costPrices = StoreService
                .getCostPricesByDateForPairs(productKeys, outgoingInvoice.getDateIncoming(), false);
        Map<Guid, BigDecimal> itemCosts = toItemCosts(outgoingInvoice.getItems(), costPrices);
        // The invoice's parameters here are the copy the base class set, dated with the invoice's
        // incoming date.
        return DocumentService.getDocumentItemsPricing(
                outgoingInvoice,
                outgoingInvoice.getPricingParameters(),
                itemCosts);
    }

    private Map<Guid, BigDecimal> toItemCosts(List<OutgoingInvoiceItem> items, Map<ProductSizeStoreKey, EvaluableDecimalValue> costPrices) {
        Map<Guid, BigDecimal> itemCosts = new HashMap<>();
        for (OutgoingInvoiceItem item : items) {
            EvaluableDecimalValue costPrice = costPrices.get(getKeyOfItem(item));
            if (costPrice != null) {
                // Line cost is unit cost times amount, e.g. cost 12.50 and amount 4 gives 50.00.
                // Items without a cost price get no entry in itemCosts.
                itemCosts.put(item.getId(), costPrice.toBigDecimal().multiply(item.getAmount()));
            }
        }
        return itemCosts;
    }

    private ProductSizeStoreKey getKeyOfItem(OutgoingInvoiceItem item) {
        return ProductSizeStoreKey.of(item.getStore(), item.getProduct(), item.getProductSize(), item.getAmountFactor());
    }
}
