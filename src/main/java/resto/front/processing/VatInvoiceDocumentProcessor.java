/*
 * Acts as the document processor for VAT invoice documents, but only handling documents that
 * arrive from the front end does anything. Every other method of the DocumentProcessor contract
 * throws UnsupportedOperationException. Callers may therefore only pass such documents through
 * processDocumentFromFront, which moves them from NEW to PROCESSED and does no further work.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.config.Conception;
import resto.event.StoreBase;

public class VatInvoiceDocumentProcessor implements DocumentProcessor {

    @Override
    public DocumentHeader getHeader(StoreBase storeBase) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProductDocumentItem createNewItem(AbstractDocument document, ItemStub stub) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractDocument createNewDocument(DocumentHeader header) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateItem(ProductDocumentItem releaseItem, ItemStub stub) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull StoreBase storeBase) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentType getDocumentType() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public Conception getConception() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isZeroItemsAllowed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNdsSupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * A document in status NEW is marked PROCESSED so it is not picked up as new again. Any other
     * status is left as it is, and nothing else in the document is read or changed.
     */
    @Override
    public void processDocumentFromFront(AbstractDocument abstractDocument) {
        // ПД с фронта не обрабатываем.
        if (abstractDocument.getStatus() == DocumentStatus.NEW)
            abstractDocument.setStatus(DocumentStatus.PROCESSED); // Игнорируем
    }
}
