/*
 * Keeps in-memory indexes over write-off and inventory events and answers store-event queries from
 * them. The constructor registers five indexed views with the memory entity manager, keyed by
 * product, write-off document, inventory document, store and store-product pair, each ordered by
 * event date. initialize reads the date, inventory id, product and store of every persisted
 * inventory event into two date-descending maps, covering inventories the async entity manager
 * does not already contain. getLastInventories combines the store or store-product view with those
 * maps to pick the newest inventory document ids, then loads them as documents. A nested loader
 * handles item sale events and their in-memory caching.
 */
package resto.back.store.dao;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import jersey.repackaged.com.google.common.collect.Ordering;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingInventory;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.Store;
import resto.config.ServerComponent;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.AsyncEntityManager;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.index.DefaultIndexedView;
import resto.index.IdentityFunction;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.index.KeyedSortedSet;
import resto.rpc.NotTransacted;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

@ServiceContext(RestoContexts.AEM)
public class LoadedStoreEvents implements StoreEventsDao, ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Write-offs keyed by the product object itself, compared by identity, with event date as the
     * range key.
     */
    private final DefaultIndexedView<ProductWriteoffEvent, Product, Date, Guid> indexWriteoffByProduct;

    /**
     * Write-offs keyed by their write-off document id; read by getWriteoffEvents(document).
     */
    private final DefaultIndexedView<ProductWriteoffEvent, Guid, Date, Guid> indexWriteoffByDocument;

    /**
     * Inventory events keyed by inventory document id; read by getInventoryEvents(document).
     */
    private final DefaultIndexedView<ProductInventoryEvent, Guid, Date, Guid> indexInventoryByDocument;

    /**
     * Inventory events keyed by the event itself, but the hashing strategy treats two events as
     * one key when store and product are equal, so a stub event holding just a store and product
     * finds every matching event.
     */
    private final DefaultIndexedView<ProductInventoryEvent, ProductInventoryEvent, Date, Guid>
            indexInventoryByProductStore;

    /**
     * Inventory events keyed by store identity, with dates ordered newest first.
     */
    private final DefaultIndexedView<ProductInventoryEvent, Store, Date, Guid> indexInventoryByStore;

    /**
     * Filled by initialize: for each (store id, product id) pair, inventory ids grouped by date,
     * with dates newest first and ids in sorted sets so repeats collapse.
     */
    private final Map<Pair<Guid, Guid>, Map<Date, SortedSet<Guid>>> dbInventoryByStoreProductMap = Maps.newHashMap();

    /**
     * Same shape keyed by store id alone; it also receives rows whose product is null.
     */
    private final Map<Guid, Map<Date, SortedSet<Guid>>> dbInventoryByStoreIdMap = Maps.newHashMap();

    /**
     * Builds each view and registers it with the entity manager under its event class; the lookup
     * methods below query these views directly.
     */
    public LoadedStoreEvents(AbstractMemoryEntityManager entityManager) {
        indexWriteoffByProduct = DefaultIndexedView.createIndexedView(
                "ProductWriteoffEvent_product",
                (Function<ProductWriteoffEvent, Product>) ProductWriteoffEvent::getProduct,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.IDENTITY);
        entityManager.addIndexedView(ProductWriteoffEvent.class, indexWriteoffByProduct);

        indexWriteoffByDocument = DefaultIndexedView.createIndexedView(
                "ProductWriteoffEvent_documentId",
                (Function<ProductWriteoffEvent, Guid>) ProductWriteoffEvent::getWriteoffDocumentId,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);
        entityManager.addIndexedView(ProductWriteoffEvent.class, indexWriteoffByDocument);

        indexInventoryByProductStore = DefaultIndexedView.createIndexedView(
                "ProductInventoryEvent_productStore",
                new IdentityFunction<>(),
                RestoEvent.FUNCTION_DATE,
                new IndexHashingStrategy<ProductInventoryEvent>() {
                    // Only store and product are compared with equals; date, inventory id and
                    // other fields play no part.
                    @Override
                    public boolean areEqual(ProductInventoryEvent o1, ProductInventoryEvent o2) {
                        return o1.getStore().equals(o2.getStore()) && o1.getProduct().equals(o2.getProduct());
                    }

                    @Override
                    public int computeHashCode(ProductInventoryEvent object) {
                        // Hash is storeIdentityHash * 31 + productIdentityHash.
                        return System.identityHashCode(object.getStore()) * 31 +
                                System.identityHashCode(object.getProduct());
                    }

                    @Override
                    public boolean isIncluded(ProductInventoryEvent object) {
                        // No inventory event is filtered out of this index.
                        return true;
                    }
                });
        entityManager.addIndexedView(ProductInventoryEvent.class, indexInventoryByProductStore);

        // This overload takes an explicit date ordering; reverse natural order puts the newest
        // events first.
        indexInventoryByStore = DefaultIndexedView.createIndexedView(
                "ProductInventoryEvent_store",
                (Function<ProductInventoryEvent, Store>) ProductInventoryEvent::getStore,
                IndexHashingStrategy.IDENTITY,
                RestoEvent.FUNCTION_DATE,
                Ordering.<Date>natural().reverse(),
                false
        );

        entityManager.addIndexedView(ProductInventoryEvent.class, indexInventoryByStore);

        indexInventoryByDocument = DefaultIndexedView.createIndexedView(
                "ProductInventoryIndex_document",
                (Function<ProductInventoryEvent, Guid>) ProductInventoryEvent::getInventoryId,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);
        entityManager.addIndexedView(ProductInventoryEvent.class, indexInventoryByDocument);
    }

    @Override
    public void initialize() {
        // Used only to skip inventory ids it already contains.
        AsyncEntityManager em = RestoServiceLocator.get(AsyncEntityManager.class);
        // Projection query in a read-only session that fetches four columns of every
        // ProductInventoryEvent rather than whole entities.
        List<CriteriaResult> events = HibernateSession.execReadonly(() -> {
            ProjectionBuilder builder = new ProjectionBuilder();
            builder.append(RestoEvent.DATE.typedValue());
            builder.append(ProductInventoryEvent.INVENTORY_ID.typedValue());
            builder.append(ProductInventoryEvent.PRODUCT.typedValue());
            builder.append(ProductInventoryEvent.STORE.typedValue());

            Criteria criteria = HibernateSession.get().createCriteria(ProductInventoryEvent.class);
            return builder.buildAndList(criteria);
        });

        List<Guid> notValid = Lists.newArrayList();
        for (CriteriaResult event : events) {
            Store store = event.get(ProductInventoryEvent.STORE.typedValue());
            Product product = event.get(ProductInventoryEvent.PRODUCT.typedValue());
            // The date is copied before becoming a map key, so the key does not share the mutable
            // Date from the result row.
            Date date = DateUtils.copyDate(event.get(RestoEvent.DATE.typedValue()));
            Guid inventoryId = event.get(ProductInventoryEvent.INVENTORY_ID.typedValue());

            // Rows with no inventory id, or whose inventory the async entity manager already
            // contains, are skipped silently and reach neither map.
            if (inventoryId == null || em.contains(inventoryId))
                continue;

            // A row without a store cannot go in either map; its id is collected for the warning.
            if (store == null) {
                notValid.add(event.get(Entity.ID.typedValue()));
                continue;
            }

            // Recorded in the store map before the product check, so a row with a store but no
            // product still counts for the store-only lookup while also being reported.
            dbInventoryByStoreIdMap.computeIfAbsent(store.getId(), i -> Maps.newTreeMap(Ordering.<Date>natural().reverse()))
                    .computeIfAbsent(date, i -> Sets.newTreeSet())
                    .add(inventoryId);

            if (product == null) {
                notValid.add(event.get(Entity.ID.typedValue()));
                continue;
            }

            // Unlike the store map above, this branch fetches or creates the nested map and set
            // with getOrDefault and puts both back, giving the same reverse-date TreeMap of
            // TreeSets.
            Pair<Guid, Guid> storeProductPair = new Pair<>(store.getId(), product.getId());
            Map<Date, SortedSet<Guid>> map =
                    dbInventoryByStoreProductMap.getOrDefault(storeProductPair,
                            Maps.newTreeMap(Ordering.<Date>natural().reverse()));
            SortedSet<Guid> set = map.getOrDefault(date, Sets.newTreeSet());
            set.add(inventoryId);
            map.put(date, set);
            dbInventoryByStoreProductMap.put(storeProductPair, map);
        }

        // One warning with a stack trace lists all invalid rows; loading is not stopped.
        if (!notValid.isEmpty()) {
            LOG.warn.stacktrace(
                    RestoException.format("ProductInventoryEvent has empty product or store: %s", notValid));
        }
    }

    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(AbstractDocument<?> document) {
        return indexWriteoffByDocument.getAll(document.getId());
    }

    @Override
    public Collection<ProductInventoryEvent> getInventoryEvents(AbstractDocument<?> document) {
        return indexInventoryByDocument.getAll(document.getId());
    }

    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, IntervalCriteria<Date> dateCriteria) {
        // Range search on the product view by event date.
        return indexWriteoffByProduct.searchRange(product, dateCriteria);
    }

    /**
     * A stub event carrying only store and product serves as the key for the store-product view,
     * whose equality ignores every other field.
     */
    @Override
    public Collection<ProductInventoryEvent> getInventoryEvents(Product product, Store store, IntervalCriteria<Date>
            dateCriteria) {
        //null parameters for productInventory are ok since only product/store fields are used for comparison
        return indexInventoryByProductStore.searchRange(
                new ProductInventoryEvent(store, product, ProductInventoryEventStubCreationToken.INSTANCE),
                dateCriteria);
    }

    @NotTransacted
    @NotNull
    public Collection<IncomingInventory> getLastInventories(@NotNull Store store, @NotNull Product product, int requestedCount) {
        Collection<IncomingInventory> result = getLastInventoriesInternal(
                new ProductInventoryEvent(store, product, ProductInventoryEventStubCreationToken.INSTANCE),
                indexInventoryByProductStore,
                new Pair<>(store.getId(), product.getId()),
                dbInventoryByStoreProductMap,
                requestedCount
                );
        if (result == null) {
            // @NotNull method LoadedStoreEvents.getLastInventories must not return null
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/dao/LoadedStoreEvents", "getLastInventories"));
        }
        return result;
    }

    /**
     * Same lookup for a whole store, using the store-keyed view and the store-id map.
     */
    @NotTransacted
    @NotNull
    public Collection<IncomingInventory> getLastInventories(@NotNull Store store, int requestedCount) {
        Collection<IncomingInventory> result = getLastInventoriesInternal(
                store,
                indexInventoryByStore,
                store.getId(),
                dbInventoryByStoreIdMap,
                requestedCount
        );
        if (result == null) {
            // @NotNull method LoadedStoreEvents.getLastInventories must not return null
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/dao/LoadedStoreEvents", "getLastInventories"));
        }
        return result;
    }

    @NotTransacted
    @NotNull
    private static <TKey, TDbKey> Collection<IncomingInventory> getLastInventoriesInternal(
            @NotNull TKey key,
            @NotNull DefaultIndexedView<ProductInventoryEvent, TKey, Date, Guid> loadedIndex,
            @NotNull TDbKey dbKey,
            @NotNull Map<TDbKey, Map<Date, SortedSet<Guid>>> dbIndex,
            int requestedCount) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // The view is read inside a transaction and the AtomicReference carries the lambda's
        // result out; the view may yield null for a key with no events.
        AtomicReference<KeyedSortedSet<ProductInventoryEvent, Date>> events = em.callTransacted(
                () -> new AtomicReference<>(loadedIndex.getElements(key)));

        // Ordered by date descending, then inventory id; events that tie on both collapse into one
        // entry, so several products of one inventory on one date give one id.
        Set<ProductInventoryEvent> reversedSet =
                // сортируем по обратной дате
                Sets.newTreeSet(Comparator.<ProductInventoryEvent, Date>comparing(RestoEvent::getDate, Ordering.<Date>natural().reverse())
                        .thenComparing(ProductInventoryEvent::getInventoryId));
        if (events.get() != null) {
            // проверяем есть ли в кэше данные
            reversedSet.addAll(events.get().getElements());
        }

        ArrayList<IncomingInventory> result = Lists.newArrayList();

        Date previousDate = null;
        List<Guid> ids = Lists.newArrayList();
        for (ProductInventoryEvent event : reversedSet) {
            // Stops once requestedCount ids are taken, but continues while the date equals the
            // last one taken, so a date is never split. Example: requestedCount 2 with dates D3,
            // D2, D2, D1 yields three ids and stops at D1. With requestedCount 0 the first event
            // already breaks, because previousDate is null.
            if (ids.size() >= requestedCount && !event.getDate().equals(previousDate))
                break;
            ids.add(event.getInventoryId());
            previousDate = event.getDate();
        }

        Map<Date, SortedSet<Guid>> dateIdsMap = dbIndex.get(dbKey);
        // The startup map is consulted only when loaded events gave too few ids; whole date groups
        // are added newest first until the count is met, so one missing id and a next date holding
        // three ids adds all three.
        if (ids.size() < requestedCount && dateIdsMap != null) {
            // если данных в событиях не хватило, то идем в базу
            for (Map.Entry<Date, SortedSet<Guid>> entry : dateIdsMap.entrySet()) {
                if (ids.size() >= requestedCount)
                    break;
                ids.addAll(entry.getValue());
            }
        }

        // All ids are loaded in a single Hibernate call as incoming-inventory documents, and each
        // result is then cast to IncomingInventory.
        List<AbstractDocument<?>> inventories =
                HibernateSession.exec(() -> DocumentService.getDocuments(DocumentType.INCOMING_INVENTORY, ids));
        // конвертируем abs.doc в IncomingInventory
        result.addAll(inventories.stream().map(document -> ((IncomingInventory) document)).collect(Collectors.toList()));

        return result;
    }

    /**
     * Введено для явной сигнализации о том, чтобы в
     * {@link ProductInventoryEvent#ProductInventoryEvent(Store, Product, ProductInventoryEventStubCreationToken)}
     * был сделан стаб, а не настоящее событие.
     */
    public static final class ProductInventoryEventStubCreationToken {
        /**
         * Single shared instance, package-visible, passed to the stub constructor used above.
         */
        static final ProductInventoryEventStubCreationToken INSTANCE = new ProductInventoryEventStubCreationToken();
    }

    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, Store store, IntervalCriteria<Date> dateCriteria) {
        // Date and product filtering come from the product view; only the source-store test with
        // equals is done here.
        ArrayList<ProductWriteoffEvent> result = new ArrayList<ProductWriteoffEvent>();
        for (ProductWriteoffEvent e : getWriteoffEvents(product, dateCriteria)) {
            if (e.getStoreFrom().equals(store)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Loader for item sale events that loads only unprocessed ones and keeps them in memory only
     * outside chain editions.
     */
    public static class ItemSaleEventsLoader extends RestoEventLoader {
        @NotNull
        @Override
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            // Only sales whose processed flag is false are loaded.
            Criterion equalTo = ItemSaleEvent.PROCESSED.isEqualTo(false);
            if (equalTo == null) {
                // @NotNull method LoadedStoreEvents$ItemSaleEventsLoader.createFilterCriterion must not return null
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "resto/back/store/dao/LoadedStoreEvents$ItemSaleEventsLoader", "createFilterCriterion"));
            }
            return equalTo;
        }

        /**
         * Every save overload casts to RestoEvent and ends here, where null is rejected before
         * delegating to updateOrMerge.
         */
        public void save(@NotNull RestoEvent entity) {
            if (entity == null) {
                throw new IllegalArgumentException(String.format(
                        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                        "entity", "resto/back/store/dao/LoadedStoreEvents$ItemSaleEventsLoader", "save"));
            }
            super.updateOrMerge(entity);
        }

        public boolean isCacheable() {
            // Caching is off when the current edition is a chain.
            return !EditionManager.getInstance().current().isChain();
        }

        public boolean isPreloadRequired() {
            // Events of this loader are not loaded up front.
            return false;
        }

        @Override
        public boolean isCachedInMemory(RestoEvent entity) {
            // The cast assumes every entity passed here is an ItemSaleEvent; a processed sale is
            // not cached in memory, nor is any sale while caching is off.
            ItemSaleEvent saleEvent = (ItemSaleEvent)entity;
            return isCacheable() && !saleEvent.isProcessed();
        }

        @Override
        public void save(@NotNull CachedEntity entity) {
            // Routes to save(RestoEvent) via a cast.
            save((RestoEvent)entity);
        }

        public void save(@NotNull Entity entity) {
            // Routes to save(RestoEvent) via a cast.
            save((RestoEvent)entity);
        }
    }
}
