/*
 * Defines the per-document-type strategy that DocumentProcessingHelper drives. getHeader picks the
 * target document for an event, updateItemStub folds an event into the stub for its ProductKey,
 * and createNewDocument, createNewItem and updateItem turn stubs into document contents.
 * isZeroItemsAllowed controls whether the helper drops zero stubs and items, and isNdsSupported is
 * passed into ProductKey building.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.config.Conception;
import resto.db.DataClassEntityField;
import resto.event.StoreBase;

@DataClassEntityField
public interface DocumentProcessor<THeader extends DocumentHeader,
        TSourceEvent extends StoreBase,
        TDocItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TDocItem> & PartiallyProcessableDocument<TDocItem, THeader>> {

    THeader getHeader(TSourceEvent event);

    TDocItem createNewItem(TDoc document, ItemStub itemStub);

    TDoc createNewDocument(THeader header);

    void updateItem(TDocItem item, ItemStub itemStub);

    void updateItemStub(@NotNull ProductKey productKey,
                        @NotNull ItemStub itemStub,
                        @NotNull TSourceEvent event);

    DocumentType getDocumentType();

    @Nullable
    Conception getConception();

    boolean isZeroItemsAllowed();

    boolean isNdsSupported();

    /**
     * Обрабатывает документ, полученный с фронта.
     */
    void processDocumentFromFront(TDoc document);
}
