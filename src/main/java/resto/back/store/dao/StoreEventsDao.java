/*
 * Read access to write-off and inventory events, looked up by document, by product over a date
 * range, or by product and store over a date range.
 */
package resto.back.store.dao;

import java.util.Collection;
import java.util.Date;

import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.Store;
import resto.index.IntervalCriteria;

/**
 * Доступ к складским {@link resto.event.RestoEvent событиям}, связанным с продуктами и документами.
 */
public interface StoreEventsDao {
    Collection<ProductWriteoffEvent> getWriteoffEvents(AbstractDocument<?> document);

    Collection<ProductInventoryEvent> getInventoryEvents(AbstractDocument<?> document);

    Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, IntervalCriteria<Date> dateCriteria);

    /**
     * Events must match both product and store, with dates filtered by the interval criteria.
     */
    Collection<ProductInventoryEvent> getInventoryEvents(Product product, Store store, IntervalCriteria<Date> dateCriteria);

    Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, Store store, IntervalCriteria<Date> dateCriteria);
}
