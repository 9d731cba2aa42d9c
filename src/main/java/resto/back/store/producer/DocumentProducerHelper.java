package resto.back.store.producer;

import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.store.Product;
import resto.db.Guid;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

/**
 * Хелпер для получения и задания поставщика для документов.
 */
public class DocumentProducerHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Данный метод синхронизирует поставщиков для всех продуктов нового документа с документом, который уже есть.
     * Для позиций, которых нет в старом документе, берётся первый доступный поставщик продукта.
     * @param newDocument - Новый документ
     * @param oldDocument - Старый документ
     */
    public static <TDoc extends AbstractDocument<TItem> & ProducerDocument<TDoc, TItem>,
            TItem extends DocumentItem> void restoreProducers(@NotNull TDoc newDocument,
                                                              @Nullable TDoc oldDocument) throws IllegalArgumentException {
        // Every item of the new document gets its producer overwritten, either from the old
        // document or from the product's list.
        Map<Guid, WithProducer> newItems = newDocument.getItemsWithProducer();
        // A null old document counts as empty, so every item takes the first producer of its
        // product.
        Map<Guid, WithProducer> oldItems = (oldDocument == null) ? Collections.<Guid, WithProducer>emptyMap() : oldDocument.getItemsWithProducer();
        for (Map.Entry<Guid, WithProducer> entry : newItems.entrySet()) {
            Guid newItemId = entry.getKey();
            WithProducer newItem = entry.getValue();
            // Items are matched by item id, not by product, so a re-created item with the same
            // product counts as new.
            if (!oldItems.containsKey(newItemId)) {
                Product product = newItem.getProduct();
                List<User> producers = product.getProducersOrdered();
                LOG.warn.format("Restoring producer for %s using first available from %s: %s", entry.getValue(), product, producers);
                // An empty producer list leaves the producer null.
                newItem.setProducer(Iterables.getFirst(producers, null));
            } else {
                // The old producer is copied as is, including null.
                newItem.setProducer(oldItems.get(newItemId).getProducer());
            }
        }
    }

    /**
     * Возвращает мап продуктов с поставщиками
     */
    @NotNull
    public static <TDoc extends AbstractDocument<TItem> & ProducerDocument<TDoc, TItem>,
            TItem extends DocumentItem> Map<Guid, WithProducer> getItemsWithProducer(@NotNull TDoc newDocument) {
        // Collectors.toMap throws IllegalStateException on duplicate item ids, and the cast throws
        // ClassCastException for an item that does not implement WithProducer.
        return newDocument.getItems().stream().collect(Collectors.toMap(DocumentItem::getId, i -> (WithProducer) i));
    }
}
