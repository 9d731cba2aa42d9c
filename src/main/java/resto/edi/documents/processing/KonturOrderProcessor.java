/*
 * Callbacks for EDI order documents: one runs when an order is saved with a given status, the
 * other requests the order's statuses.
 */
package resto.edi.documents.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.edi.documents.EdiOrderDocument;

public interface KonturOrderProcessor {

    void processDocumentSaving(@NotNull EdiOrderDocument order, @NotNull DocumentStatus status);

    void processRequestStatuses(EdiOrderDocument order);
}
