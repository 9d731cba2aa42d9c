/*
 * Sells an outgoing invoice at price-list prices. For each item it picks a per-unit price from the
 * price list of the item's store department at the invoice date and multiplies it by the amount.
 * It then passes those line costs through document pricing with the seller's parameters. The unit
 * price is chosen in this order: the category price when the item is explicitly included for the
 * buyer's price category; the base price when the category has no explicit flag; or the product's
 * default sale price when the price list has no entry. A price-list item flagged as included but
 * with no price raises an error.
 */
package resto.back.store.outgoingInvoice;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentService;
import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;

class OutgoingInvoiceByPriceListSeller extends OutgoingInvoiceSellerBase {

    /**
     * Конструктор действия для продажи внутренних продуктовых накладных по ценам позиций в прайс-листе
     * @param pricingParameters - параметры для расчета наценки
     */
    public OutgoingInvoiceByPriceListSeller(PricingParameters pricingParameters) {
        super(pricingParameters);
    }

    @Override
    protected void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice) {
        // Departments of all the invoice's stores are gathered so one query covers every item's
        // price list.
        List<DepartmentEntity> departments = outgoingInvoice.getAllStores().stream().map(Store::getDepartment).collect(Collectors.toList());
        Set<Product> products = outgoingInvoice.getItems().stream().map(OutgoingInvoiceItem::getProduct).collect(Collectors.toSet());
        Map<PriceListItemKey, PriceListItem> prices = PriceListTable.getInstance()
                .getPriceListItemsBy(outgoingInvoice.getDateIncoming(), departments, products, false);

        Map<Guid,BigDecimal> itemsCosts = Maps.newHashMapWithExpectedSize(outgoingInvoice.getItems().size());
        // The buyer is read through getSupplier. Without one, a displayable error stops the sale
        // before any item is priced.
        if (outgoingInvoice.getSupplier() == null)
            throw DisplayableException.error(RestoServerErrors.OutgoingInvoice_buyer_is_missing);
        // The category may be null, and then only the price-list item's general included flag is
        // considered.
        ClientPriceCategory priceCategory = outgoingInvoice.getSupplier().getPriceCategory();
        for (OutgoingInvoiceItem item : outgoingInvoice.getItems()) {
            // The key uses the item's own store department, so items from different stores can get
            // different prices for the same product.
            PriceListItemKey key = new PriceListItemKey(item.getStore().getDepartment(), item.getProduct(), item.getProductSize(), null);
            PriceListItem priceListItem = prices.get(key);
            BigDecimal pricePerUnit = DecimalUtils.guardNulls(
                    getPriceForCategoryOrBaseOrDefault(priceCategory, priceListItem, item.getProduct()));
            // E.g. a unit price of 80 and an amount of 3 gives a line cost of 240 under the item's
            // id.
            BigDecimal price = pricePerUnit.multiply(item.getAmount());
            itemsCosts.put(item.getId(), price);
        }
        // Unlike the cost-price seller, this passes the seller's own parameters, not the dated
        // copy the base class set on the invoice.
        Map<Guid, PricingInfo> pricingInfos = DocumentService.getDocumentItemsPricing(
            outgoingInvoice,
            getPricingParameters(),
            itemsCosts);

        outgoingInvoice.recomputePricesByCost(pricingInfos);
    }

    @Nullable
    private BigDecimal getPriceForCategoryOrBaseOrDefault(@Nullable ClientPriceCategory priceCategory,
                                                          @Nullable PriceListItem priceListItem,
                                                          @NotNull Product product){
        BigDecimal price = null;
        if (priceListItem != null){
            if (priceCategory != null) {
                // A null result means the item has no explicit flag for this category.
                Boolean isIncludedForCategory = priceListItem.getIncludeForCategories().get(priceCategory);
                if (isIncludedForCategory != null) {
                    // An explicit false excludes the item for this category, so the price stays
                    // null even if the item is generally included.
                    if (isIncludedForCategory) {
                        BigDecimal priceForCategory = priceListItem.getPricesForCategories().get(priceCategory);
                        if (priceForCategory == null) {
                            throw RestoException.format("Price list item %s has its 'included' flag for category %s turned on, but doesn't have its price set.", priceListItem.getId(), priceCategory);
                        }
                        price = priceForCategory;
                    }
                } else if (isIncludedForCategory == null && priceListItem.isIncluded()) {
                    price = getBasePriceOfIncludedItem(priceListItem);
                }
            } else if (priceListItem.isIncluded()) {
                price = getBasePriceOfIncludedItem(priceListItem);
            }
        } else if (product.isDefaultIncludedInMenu()) {
            price = product.getDefaultSalePrice();
        }

        return price;
    }

    private BigDecimal getBasePriceOfIncludedItem(final @NotNull PriceListItem priceListItem) {
        BigDecimal price;
        // An included item must carry a base price; otherwise the sale fails rather than pricing
        // the line at nothing.
        if (priceListItem.getPrice() != null) {
            price = priceListItem.getPrice();
        } else {
            throw RestoException.format("Price list item %s has its 'included' flag turned on, but doesn't have its price set.", priceListItem.getId());
        }
        return price;
    }
}
