/*
 * Marks batches of outgoing invoices as sold. Three remote operations differ only in the
 * OutgoingInvoiceSeller they build from the pricing parameters, and all of them go through
 * sellOutgoingInvoices. That method tags each id as an outgoing invoice document and passes the
 * map, together with the seller's function, to the grouped document operation, which returns one
 * validation result per id. Only the last-shipment operation loads the invoices first, to price
 * each item ahead of time, and it is the one of the three marked as using the database.
 */
package resto.back.store.outgoingInvoice;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentGroupOperationService;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentValidationResult;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.pricing.PricingService;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "outgoingInvoice")
public class OutgoingInvoiceService {

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> sellByCostPrices
            (@Arg("outgoingInvoiceIds") @NotNull Collection<Guid> outgoingInvoiceIds,
             @Arg("pricingParameters") @NotNull PricingParameters pricingParameters) {
        Map<Guid, DocumentType> map = Maps.newHashMapWithExpectedSize(outgoingInvoiceIds.size());
        for (Guid id : outgoingInvoiceIds) {
            map.put(id, DocumentType.OUTGOING_INVOICE);
        }
        // The seller is built from the pricing parameters alone; no per-item pricing is computed
        // before the grouped operation runs.
        return sellOutgoingInvoices(outgoingInvoiceIds, new OutgoingInvoiceByCostPricesSeller(pricingParameters));
    }

    @Op
    @UsesDB
    public static Map<Guid, DocumentValidationResult> sellByLastShipment
            (@Arg("outgoingInvoiceIds") @NotNull Collection<Guid> outgoingInvoiceIds,
             @Arg("pricingParameters") @NotNull PricingParameters pricingParameters) {
        // All pricing is resolved before any invoice is sold. The result is keyed first by invoice
        // id and then by item id, and it goes to the seller together with the caller's original
        // parameters.
        Map<Guid, Map<Guid, PricingInfo>> pricingInfos = getPricingInfos(outgoingInvoiceIds, pricingParameters);
        return sellOutgoingInvoices(outgoingInvoiceIds,
                new OutgoingInvoiceByLastShipmentSeller(pricingInfos, pricingParameters));
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> sellByPriceList
            (@Arg("outgoingInvoiceIds") @NotNull Collection<Guid> outgoingInvoiceIds,
             @Arg("pricingParameters") @NotNull PricingParameters pricingParameters) {
        return sellOutgoingInvoices(outgoingInvoiceIds, new OutgoingInvoiceByPriceListSeller(pricingParameters));
    }

    /**
     * Loads each invoice by id and collects pricing for its items. The loop mutates the object
     * returned by deepClone, and that one object is shared by every invoice in the loop, because
     * getInvoiceItemsPricingInfos overwrites its date and product list.
     */
    private static Map<Guid, Map<Guid, PricingInfo>> getPricingInfos(@NotNull Collection<Guid> outgoingInvoiceIds,
                                                                     @NotNull PricingParameters pricingParameters) {
        Map<Guid, Map<Guid, PricingInfo>> pricingInfos = Maps.newHashMapWithExpectedSize(outgoingInvoiceIds.size());
        final EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);
        final PricingParameters pricingParametersCopy = EntityUtil.deepClone(pricingParameters);
        for (Guid id : outgoingInvoiceIds) {
            OutgoingInvoice outgoingInvoice = em.getStrict(OutgoingInvoice.class, id);
            pricingInfos.put(id, getInvoiceItemsPricingInfos(outgoingInvoice, pricingParametersCopy));
        }
        return pricingInfos;
    }

    /**
     * Prices one item at a time, using the invoice's incoming date and each item's own store. An
     * item whose product has no entry in the pricing result is skipped, so the returned map can
     * have fewer entries than the invoice has items.
     */
    private static Map<Guid, PricingInfo> getInvoiceItemsPricingInfos(OutgoingInvoice outgoingInvoice,
                                                                      PricingParameters pricingParameters) {
        pricingParameters.setDate(outgoingInvoice.getDateIncoming());
        Map<Guid, PricingInfo> result = Maps.newHashMapWithExpectedSize(outgoingInvoice.getItems().size());
        for (OutgoingInvoiceItem item : outgoingInvoice.getItems()) {
            // The parameters object is shared across items and invoices, so the product list must
            // be reset here. Otherwise the products of earlier items would be priced again with
            // this one.
            pricingParameters.getProducts().clear();
            pricingParameters.getProducts().add(item.getProduct());
            Map<Product, PricingInfo> pricesByProduct =
                    PricingService.calculatePriceMarkupsForStore(item.getStore(), pricingParameters);
            PricingInfo pricingInfo = pricesByProduct.get(item.getProduct());
            if (pricingInfo == null)
                continue;
            // The returned total is multiplied by the item amount. For example, 12.50 with an
            // amount of 4 becomes 50.00. The entry is keyed by item id, not product, so two items
            // with the same product each keep their own total.
            pricingInfo.setTotalPrice(pricingInfo.getTotalPrice().multiply(item.getAmount()));
            result.put(item.getId(), pricingInfo);
        }
        return result;
    }

    private static Map<Guid, DocumentValidationResult> sellOutgoingInvoices(Collection<Guid> outgoingInvoiceIds,
                                                                            OutgoingInvoiceSeller seller) {
        // Each id is mapped to OUTGOING_INVOICE. A duplicate id in the collection collapses to a
        // single map entry, so that invoice is processed once.
        Map<Guid, DocumentType> map = Maps.newHashMapWithExpectedSize(outgoingInvoiceIds.size());
        for (Guid id : outgoingInvoiceIds) {
            map.put(id, DocumentType.OUTGOING_INVOICE);
        }
        // The seller supplies the function applied to each document, and the results come back
        // keyed by invoice id.
        return DocumentGroupOperationService.performGroupedDocumentOperation
                (map, seller.getSellOutgoingInvoicesFunction());
    }

}
