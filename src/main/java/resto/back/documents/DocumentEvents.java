/*
 * Records user events for changes in a document's lifecycle. Each fire method builds an event with
 * a fixed type name through createDocumentEvent and saves it at once. Every event carries the
 * document's id, type name and number as attributes.
 */
package resto.back.documents;

import resto.event.UserEvent;
import resto.event.UserEventBuilder;

public class DocumentEvents {

    public static void fireDocumentModified(AbstractDocument document) {
        createDocumentEvent(document, "documentModified")
                .save();
    }

    public static void fireDocumentProcessed(AbstractDocument document) {
        createDocumentEvent(document, "documentProcessed")
                .save();
    }

    public static void fireDocumentUnprocessed(AbstractDocument document) {
        createDocumentEvent(document, "documentUnprocessed")
                .save();
    }

    public static void fireDocumentDeleted(AbstractDocument document) {
        createDocumentEvent(document, "documentDeleted")
                .save();
    }

    public static void fireDocumentUndeleted(AbstractDocument document) {
        createDocumentEvent(document, "documentUndeleted")
                .save();
    }

    public static void fireDocumentCorrected(AbstractDocument document) {
        createDocumentEvent(document, "documentCorrected")
                .save();
    }

    public static void fireDocumentCreated(AbstractDocument document) {
        createDocumentEvent(document, "documentCreated")
                .save();
    }

    /**
     * Returns the built event without saving it; the fire methods call save on the result.
     */
    public static UserEvent createDocumentEvent(AbstractDocument document, String eventType) {
        UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("documentId", document.getId());
        builder.setAttribute("documentType", document.getType().name());
        builder.setAttribute("documentNumber", document.getDocumentNumber());
        return builder.getEvent();
    }
}
