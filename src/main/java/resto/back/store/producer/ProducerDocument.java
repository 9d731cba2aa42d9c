package resto.back.store.producer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.Document;
import resto.back.documents.DocumentItem;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * A document whose items carry a producer; the self-referencing TDoc makes restoreProducers accept
 * only the same document type.
 */
@DataClass
public interface ProducerDocument<TDoc extends AbstractDocument<TItem> & ProducerDocument<TDoc, TItem>,
        TItem extends DocumentItem> extends Document<TItem> {

    /**
     * Возвращает мап продуктов с поставщиками
     */
    @NotNull
    Map<Guid, WithProducer> getItemsWithProducer();

    /**
     * Данный метод синхронизирует поставщиков для всех продуктов нового документа с документом, который уже есть.
     * @param oldDocument - Старый документ
     */
    void restoreProducers(@Nullable TDoc oldDocument) throws IllegalArgumentException;
}
