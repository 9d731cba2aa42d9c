/*
 * Declares lookups of EDI order and incoming invoice documents within a given EdiSystem, plus
 * access to the Kontur system itself. Lookups by document identifier may return null when nothing
 * matches, while the queries for orders to send and incomplete orders return non-null lists; the
 * supplier filter is optional.
 */
package resto.edi.documents.dao;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.systems.EdiSystem;
import resto.front.User;

public interface EdiDocumentsDao {

    @NotNull
    EdiSystem getKonturEdiSystem();

    @Nullable
    EdiOrderDocument getEdiOrder(@NotNull EdiSystem ediSystem,
            @NotNull EdiDocumentIdentifier ediDocumentIdentifier);

    @Nullable
    EdiIncomingInvoice getEdiInvoice(@NotNull EdiSystem ediSystem, @Nullable User supplier,
            @NotNull EdiDocumentIdentifier ediDocumentIdentifier);

    @NotNull
    List<EdiOrderDocument> getOrdersToSend(@NotNull EdiSystem ediSystem, @Nullable User supplier);

    @NotNull
    List<EdiOrderDocument> getOrdersNotComplete(@NotNull EdiSystem ediSystem, @Nullable User supplier);
}
