/*
 * Sells outgoing invoices using pricing that was computed beforehand and handed in per invoice id,
 * rather than computing any prices itself.
 */
package resto.back.store.outgoingInvoice;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.db.Guid;

public class OutgoingInvoiceByLastShipmentSeller extends OutgoingInvoiceSellerBase {

    /**
     * Outer key is the outgoing invoice id. Each inner map is passed unchanged to
     * recomputePricesByCost for that invoice.
     */
    Map<Guid, Map<Guid, PricingInfo>> pricingByDocuments;
    public OutgoingInvoiceByLastShipmentSeller(Map<Guid, Map<Guid, PricingInfo>> pricingInfos,
                                               PricingParameters pricingParameters) {
        super(pricingParameters);
        this.pricingByDocuments = pricingInfos;
    }

    @Override
    protected void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice) {
        Map<Guid, PricingInfo> pricingInfos = pricingByDocuments.get(outgoingInvoice.getId());
        // An invoice with no entry keeps its prices, though the base class still saves it.
        if (pricingInfos == null)
            return;
        outgoingInvoice.recomputePricesByCost(pricingInfos);
    }
}
