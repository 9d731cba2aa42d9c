/*
 * Serves item sale events by filtering the entity manager's full cache in memory, and returns only
 * events that are not processed. The lookups that could return processed events throw
 * UnsupportedOperationException. On a chain server the constructor attaches a listener that fills
 * a set of event ids, and isAlreadyImportedFromRmsWithDiscounts reads that set.
 */
package resto.back.sales.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.replication.ServerInstance;
import resto.utils.Functions;

@ServiceContext(RestoContexts.AEM)
public class LoadedItemSaleEventsDao implements ItemSaleEventsDao {
    private final AbstractMemoryEntityManager entityManager;

    /**
     * Filled only by the listener. The shown code adds entries and never removes them.
     */
    private final Set<Guid> itemSaleEventIdWithDiscountsImportedFromRms = Sets.newHashSet();

    public LoadedItemSaleEventsDao(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
        // Off a chain server no listener is attached, so the set stays empty and the imported
        // check always returns false.
        if (ServerInstance.isChain()) {
            this.entityManager.addListener(ItemSaleEvent.class, new ImportItemSaleEventWithDiscountsListener());
        }
    }

    @Override
    public Collection<ItemSaleEvent> getByOrderId(final Guid orderId) {
        // Each call scans every cached ItemSaleEvent, so the cost grows with the size of the
        // cache.
        Collection<ItemSaleEvent> cachedEvents = entityManager.getAllCached(ItemSaleEvent.class);
        return Functions.filter(cachedEvents, new Predicate<ItemSaleEvent>() {
            @Override
            public boolean apply(ItemSaleEvent input) {
                // The processed flag is checked first, so getOrderId() is read only for
                // unprocessed events.
                return !input.isProcessed() && input.getOrderId().equals(orderId);
            }
        });
    }

    @Override
    public Collection<ItemSaleEvent> getByOrderIds(Collection<Guid> orderIds) {
        throw notSupportedInAemException();
    }

    @Override
    public Collection<ItemSaleEvent> getBySessionId(Guid sessionId) {
        throw notSupportedInAemException();
    }

    @Override
    public Collection<ItemSaleEvent> getBySessionIds(Collection<Guid> sessionIds) {
        throw notSupportedInAemException();
    }

    /**
     * Shared by the single-id and multi-id queries. Taking a Set makes each membership test a hash
     * lookup.
     */
    private Collection<ItemSaleEvent> getNotProcessedBySessionIdsSet(final Set<Guid> sessionIdsSet) {
        Collection<ItemSaleEvent> cachedEvents = entityManager.getAllCached(ItemSaleEvent.class);
        return Functions.filter(cachedEvents, new Predicate<ItemSaleEvent>() {
            @Override
            public boolean apply(ItemSaleEvent input) {
                return !input.isProcessed() && sessionIdsSet.contains(input.getSessionId());
            }
        });
    }

    @Override
    public Collection<ItemSaleEvent> getNotProcessedBySessionId(Guid sessionId) {
        return getNotProcessedBySessionIdsSet(Collections.singleton(sessionId));
    }

    @Override
    public Collection<ItemSaleEvent> getNotProcessedBySessionIds(Collection<Guid> sessionIds) {
        // Copying into a HashSet keeps contains fast whatever kind of collection the caller
        // passes. Duplicate ids collapse.
        return getNotProcessedBySessionIdsSet(Sets.newHashSet(sessionIds));
    }

    public boolean isAlreadyImportedFromRmsWithDiscounts(@NotNull ItemSaleEvent itemSaleEvent) {
        return itemSaleEventIdWithDiscountsImportedFromRms.contains(itemSaleEvent.getId());
    }

    private static UnsupportedOperationException notSupportedInAemException() {
        return new UnsupportedOperationException("AEM implementation cannot return processed item sale events");
    }

    private class ImportItemSaleEventWithDiscountsListener implements ObjectEventListener<ItemSaleEvent> {
        @Override
        public void onCreated(ItemSaleEvent entity) {
            // Only events created with non-null discount sums are recorded. An empty but non-null
            // value still counts.
            if (entity.getDiscountSums() != null) {
                itemSaleEventIdWithDiscountsImportedFromRms.add(entity.getId());
            }
        }

        @Override
        public void onUpdating(ItemSaleEvent entity) {
        }

        @Override
        public void onUpdated(ItemSaleEvent entity) {
        }

        @Override
        public void onDeleted(ItemSaleEvent entity) {
            itemSaleEventIdWithDiscountsImportedFromRms.add(entity.getId());
        }
    }
}
