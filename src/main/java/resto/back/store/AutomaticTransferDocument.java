/*
 * Accessors linking a document to an external outgoing invoice and an external production
 * document; either link may be null.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

public interface AutomaticTransferDocument {

    @Nullable
    OutgoingInvoice getExternalOutgoingInvoice();

    void setExternalOutgoingInvoice(@Nullable OutgoingInvoice outgoingInvoice);

    @Nullable
    ProductionDocument getExternalProductionDocument();

    void setExternalProductionDocument(@Nullable ProductionDocument productionDocument);
}
