/*
 * Fetches persisted write-off and inventory events, either by owning document id or by product,
 * store and date interval. Each method builds one TypedCriteria over a single event class and
 * joins its conditions with addAll. It returns the list unsorted. Inventory events are matched on
 * the STORE property, while write-offs are matched on STORE_FROM.
 */
package resto.back.store.dao;

import java.util.Collection;
import java.util.Date;

import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.Store;
import resto.db.hibernate.TypedCriteria;
import resto.index.IntervalCriteria;

public class AllStoreEvents implements StoreEventsDao {
    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(AbstractDocument<?> document) {
        return TypedCriteria.forClass(ProductWriteoffEvent.class)
                .add(ProductWriteoffEvent.WRITEOFF_DOCUMENT_ID.isEqualTo(document.getId()))
                .list();
    }

    @Override
    public Collection<ProductInventoryEvent> getInventoryEvents(AbstractDocument<?> document) {
        return TypedCriteria.forClass(ProductInventoryEvent.class)
                .add(ProductInventoryEvent.INVENTORY_ID.isEqualTo(document.getId()))
                .list();
    }

    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, IntervalCriteria<Date> dateInterval) {
        return TypedCriteria.forClass(ProductWriteoffEvent.class)
                .addAll(
                        ProductWriteoffEvent.DATE.satisfies(dateInterval),
                        ProductWriteoffEvent.PRODUCT.isEqualTo(product)
                )
                .list();
    }

    @Override
    public Collection<ProductInventoryEvent> getInventoryEvents(Product product, Store store,
                                                                IntervalCriteria<Date> dateInterval) {
        // All three conditions must hold: date inside the interval, matching store and matching
        // product.
        return TypedCriteria.forClass(ProductInventoryEvent.class)
                .addAll(
                        ProductInventoryEvent.DATE.satisfies(dateInterval),
                        ProductInventoryEvent.STORE.isEqualTo(store),
                        ProductInventoryEvent.PRODUCT.isEqualTo(product)
                )
                .list();
    }

    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, Store store,
                                                              IntervalCriteria<Date> dateInterval) {
        // The store is compared against STORE_FROM, not against a STORE property as in the
        // inventory query.
        return TypedCriteria.forClass(ProductWriteoffEvent.class)
                .addAll(
                        ProductWriteoffEvent.DATE.satisfies(dateInterval),
                        ProductWriteoffEvent.STORE_FROM.isEqualTo(store),
                        ProductWriteoffEvent.PRODUCT.isEqualTo(product)
                )
                .list();
    }
}
