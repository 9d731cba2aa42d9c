/*
 * Callback run when an EDI incoming invoice is saved with a given document status.
 */
package resto.edi.documents.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.edi.documents.EdiIncomingInvoice;

public interface KonturInvoiceProcessor {

    void processDocumentSaving(@NotNull EdiIncomingInvoice invoice, @NotNull DocumentStatus status);
}
