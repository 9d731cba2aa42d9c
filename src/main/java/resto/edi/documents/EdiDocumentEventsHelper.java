/*
 * Publishes a journal event through BackEvents for each EDI status change of a document. Each
 * public method picks a fixed event type name and hands the document to fireEdiDocumentEvent. That
 * method builds a user event with the document's id, number and type as attributes.
 */
package resto.edi.documents;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.event.BackEvents;
import resto.event.UserEventBuilder;

/**
 * События журнала о смене EDI-статуса документов (заказов и накладных EDI).
 */
public final class EdiDocumentEventsHelper {

    private EdiDocumentEventsHelper() {
    }

    public static void fireEdiDocumentToSend(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentToSend", document);
    }

    public static void fireEdiDocumentSent(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentSent", document);
    }

    public static void fireEdiDocumentConfirmed(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentConfirmed", document);
    }

    public static void fireEdiDocumentConfirmedWithChanges(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentConfirmedWithChanges", document);
    }

    public static void fireEdiDocumentDespatched(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentDespatched", document);
    }

    public static void fireEdiDocumentExecuted(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentExecuted", document);
    }

    public static void fireEdiDocumentDiscarded(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentDiscarded", document);
    }

    public static void fireEdiDocumentCanceled(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentCanceled", document);
    }

    public static void fireEdiDocumentPaid(@NotNull AbstractDocument<?> document) {
        fireEdiDocumentEvent("ediDocumentPaid", document);
    }

    /**
     * Takes an EdiOrderDocument rather than any document, so this event type can be raised only
     * for EDI orders.
     */
    public static void fireEdiOrderManualInvoiceCreated(@NotNull EdiOrderDocument ediOrder) {
        fireEdiDocumentEvent("ediOrderManualInvoiceCreated", ediOrder);
    }

    /**
     * The attribute names are shared by all event types, so renaming one changes every event. A
     * new status event needs only a new wrapper with its own type string.
     */
    private static void fireEdiDocumentEvent(@NotNull String eventType, @NotNull AbstractDocument<?> document) {
        BackEvents.fireEvent(new UserEventBuilder(eventType)
                .setAttribute("documentId", document.getId())
                .setAttribute("documentNumber", document.getDocumentNumber())
                .setAttribute("documentType", document.getType())
                .getEvent());
    }
}
