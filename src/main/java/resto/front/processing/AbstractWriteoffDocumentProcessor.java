package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.store.AbstractProductsWriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
import resto.db.DataClass;
import resto.event.StoreBase;

/**
 * Абстрактный класс для обработки документов списания разных видов.
 * @param <TSourceEvent> событие источник данных для документа
 * @param <TDoc> класс списания, для которого этот класс является процессором.
 */
@DataClass
public abstract class AbstractWriteoffDocumentProcessor<TSourceEvent extends StoreBase, TDoc extends AbstractProductsWriteoffDocument<WriteoffDocumentItem, WriteoffDocumentHeader>>
        extends AbstractStoreDocumentProcessor<WriteoffDocumentHeader, TSourceEvent, WriteoffDocumentItem, TDoc> {

    @Override
    public WriteoffDocumentItem createNewItem(TDoc document, ItemStub stub) {
        // Only product, size, amount factor and amount go into the new item. NDS and sums from the
        // stub are not carried over.
        return document.addItem(stub.getProduct(), stub.getProductSize(), stub.getAmountFactor(), stub.getAmount());
    }

    @NotNull
    @Override
    public DocumentType getDocumentType() {
        // Every subclass reports the plain write-off type, whatever kind of write-off it handles.
        return DocumentType.WRITEOFF_DOCUMENT;
    }
}
