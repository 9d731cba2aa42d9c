package resto.back.store.outgoingInvoice;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentValidationResult;
import resto.back.pricing.PricingParameters;

/**
 * Sells outgoing invoices; implementations differ in how line prices are computed before the
 * document is saved.
 */
interface OutgoingInvoiceSeller {

    @NotNull PricingParameters getPricingParameters();

    void setPricingParameters(@NotNull PricingParameters pricingParameters);

    /**
     * Функция продажи накладной: пересчитывает цены документа с текущими параметрами наценки и сохраняет его
     */
    Function<AbstractDocument<?>, DocumentValidationResult> getSellOutgoingInvoicesFunction();
}
