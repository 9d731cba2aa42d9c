/*
 * Turns a batch of store events into product documents, then reprocesses those documents against
 * store balances. processEvents first sums the events into ItemStub totals, keyed by document
 * header and product key. Those totals update matching items in existing documents, remove
 * zero-amount items, add new items, or fill newly created documents, and every touched item is
 * recorded in changedItems. Reprocessing then applies only those changed items, department by
 * department, inside a store session; on a negative-balance failure the documents fall back to
 * status NEW. Every generated document is then saved, and a terminal note is added to its comment.
 * Because changedItems is shared state, document generation must finish before reprocessing starts
 * on the same helper.
 */
package resto.front.processing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentReprocessItemSet;
import resto.back.documents.DocumentStatus;
import resto.back.store.NegativeStoreBalanceException;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.ProductType;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.event.StoreBase;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

class DocumentProcessingHelper<
        THeader extends DocumentHeader,
        TSourceEvent extends StoreBase,
        TDocItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TDocItem> & PartiallyProcessableDocument<TDocItem, THeader>,
        TProc extends DocumentProcessor<THeader, TSourceEvent, TDocItem, TDoc>
        > {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Existing documents that the event totals are merged into; the reference is kept as passed,
     * not copied.
     */
    private final Collection<TDoc> documents;
    /**
     * Events summed into stubs; null is accepted and yields no stubs.
     */
    private final Collection<TSourceEvent> events;
    /**
     * Lookup by event id, used only to find the parent event of a child event.
     */
    private final Map<Guid, TSourceEvent> allEvents;
    private final TProc processor;
    /**
     * Items touched during generation, grouped by document; a HashMultimap stores a repeated
     * (document, item) pair only once, and relies on the entities' equals/hashCode.
     */
    private final Multimap<TDoc, TDocItem> changedItems = HashMultimap.create();

    DocumentProcessingHelper(Collection<TDoc> documents, Collection<TSourceEvent> events, Map<Guid, TSourceEvent> allEvents, TProc processor) {
        this.documents = documents;
        this.events = events;
        this.allEvents = allEvents;
        this.processor = processor;
    }

    /**
     * Returns the same documents that were reprocessed and saved, in generation order.
     */
    public Collection<TDoc> processEvents() {
        final Collection<TDoc> generatedDocuments = generateDocuments();

        reprocessDocuments(generatedDocuments);

        return generatedDocuments;
    }

    /**
     * Clearing first keeps marks from an earlier call from reaching the next reprocessing; the
     * result is a values view: affected existing documents first, then new ones.
     */
    public Collection<TDoc> generateDocuments() {
        clear();
        final Map<THeader, TDoc> headerDocumentMap = doGenerateDocuments();
        return headerDocumentMap.values();
    }

    @SuppressWarnings("unchecked")
    protected Map<THeader, TDoc> doGenerateDocuments() {
        final Map<THeader, Map<ProductKey, ItemStub>> items = buildItemStubsByEvents();
        final Map<THeader, TDoc> affectedDocuments = Maps.newLinkedHashMap();
        // Tracks headers already seen, so a header gets at most one document, whether found or
        // created.
        final Set<THeader> processedDocuments = Sets.newLinkedHashSet();

        // Обновляем состав существующих документов на основе items.
        for (final TDoc document : documents) {
            final THeader docKey = document.getHeader();

            // A later document with an already seen header is skipped entirely: its items are
            // neither updated nor marked.
            if (processedDocuments.contains(docKey)) {
                LOG.warn.format("Duplicate document found for already processed key: %s", docKey);
                continue;
            }
            processedDocuments.add(docKey);

            // Null when no event targets this header; such a document stays untouched and is not
            // returned.
            Map<ProductKey, ItemStub> docItems = items.get(docKey);

            if (CollectionUtils.isEmpty(docItems)) {
                continue;
            }

            // пометить документ как изменяемый
            document.updating();

            affectedDocuments.put(docKey, document);

            final Collection<ProductKey> processedItems = Sets.newLinkedHashSet();

            // Iterates over a copy, so the loop is unaffected if the processor changes the
            // document's item list.
            for (final TDocItem item : Lists.newArrayList(document.getItems())) {
                final ProductKey productKey = ProductKey.of(item);

                // The key is recorded even without a stub, so the loop below never adds a second
                // item for a product the document already has.
                processedItems.add(productKey);

                final ItemStub itemStub = docItems.get(productKey);

                // Items with no events in this batch keep their values and are not marked as
                // changed.
                if (itemStub == null) {
                    continue;
                }

                processor.updateItem(item, itemStub);

                markChanged(document, item);
            }

            // Runs after the updates, so items that updateItem brought to zero are dropped too; it
            // runs before new items are added.
            if (!processor.isZeroItemsAllowed()) {
                // убираем пустые позиции в документе
                clearDocument(document);
            }

            // Stubs whose product key matched no existing item become new items in this document.
            for (Map.Entry<ProductKey, ItemStub> entry : docItems.entrySet()) {
                if (!processedItems.contains(entry.getKey())) {
                    final TDocItem item = processor.createNewItem(document, entry.getValue());
                    markChanged(document, item);
                }
            }
        }

        // Создаем новые документы и добавляем в них позиции.
        for (final Map.Entry<THeader, Map<ProductKey, ItemStub>> entry : items.entrySet()) {
            final THeader docKey = entry.getKey();
            if (!processedDocuments.contains(docKey)) {
                final TDoc document = processor.createNewDocument(docKey);
                for (final ItemStub stub : entry.getValue().values()) {
                    final TDocItem item = processor.createNewItem(document, stub);
                    markChanged(document, item);
                }
                affectedDocuments.put(docKey, document);
            }
        }

        return affectedDocuments;
    }

    /**
     * Группирует события по документам, после чего по продуктам и пересчитывает данные в найденных составных ключах.
     * Если нулевые позиции не разрешены, позиции с нулевыми количеством и скидкой убираются.
     */
    private Map<THeader, Map<ProductKey, ItemStub>> buildItemStubsByEvents() {
        final Map<THeader, Map<ProductKey, ItemStub>> items = Maps.newHashMap();
        if (events != null) {
            for (final TSourceEvent event : events) {
                // A missing store is only logged; the event is still summed. Services and rates
                // are exempt from the log.
                if (event.getStore() == null && !event.getProduct().getType().isAnyOf(ProductType.SERVICE, ProductType.RATE)) {
                    LOG.error.format("Store is not defined for '%s' with id: %s", event.getClass().getSimpleName(), event.getId());
                }

                updateItemsByEvent(items, event);
            }
        }

        // With zero items allowed, stubs with zero amount and discount are kept.
        if (processor.isZeroItemsAllowed()) {
            return items;
        }

        // Keys are gathered first and removed afterwards, because removing from a map while
        // iterating its entrySet throws ConcurrentModificationException.
        final Map<THeader, Collection<ProductKey>> emptyEntries = Maps.newHashMap();

        for (final Map.Entry<THeader, Map<ProductKey, ItemStub>> headerProductItem : items.entrySet()) {
            for (final Map.Entry<ProductKey, ItemStub> entry : headerProductItem.getValue().entrySet()) {
                // compareTo ignores scale, so 0.000 counts as zero. An amount of 0 with a discount
                // of 5 keeps its stub; an amount of 0 with a discount of 0.00 drops it.
                if (BigDecimal.ZERO.compareTo(entry.getValue().getAmount()) == 0 &&
                        BigDecimal.ZERO.compareTo(entry.getValue().getDiscountSum()) == 0) {
                    final THeader header = headerProductItem.getKey();

                    if (emptyEntries.get(header) == null) {
                        emptyEntries.put(header, new ArrayList<>());
                    }
                    emptyEntries.get(header).add(entry.getKey());
                }
            }
        }

        for (final Map.Entry<THeader, Collection<ProductKey>> entry : emptyEntries.entrySet()) {
            for (final ProductKey productKey : entry.getValue()) {
                items.get(entry.getKey()).remove(productKey);
            }
            // A header left with no products is removed, so no empty document is created or marked
            // as updating.
            if (items.get(entry.getKey()).isEmpty()) {
                items.remove(entry.getKey());
            }
        }

        return items;
    }

    /**
     * Folds one event into the stub for its header and product key, creating the header map and
     * the stub when they are absent.
     */
    private void updateItemsByEvent(final Map<THeader, Map<ProductKey, ItemStub>> items, final TSourceEvent event) {
        final ProductKey productKey;

        final Guid parentId = event.getParentId();
        // An event whose parentId is null, Guid.EMPTY or its own id is keyed alone; otherwise the
        // parent event is passed to ProductKey.of as well.
        if (parentId == null || parentId.equals(Guid.EMPTY) || parentId.equals(event.getId())) {
            productKey = ProductKey.of(event, null, processor.isNdsSupported());
        } else {
            final TSourceEvent parentEvent = allEvents.get(parentId);

            if (parentEvent == null) {
                // A missing parent aborts the whole generation; no partial stub map is returned.
                throw RestoException.format("Sold with dish item not found for %s", event);
            }

            productKey = ProductKey.of(event, parentEvent, processor.isNdsSupported());
        }

        final THeader key = processor.getHeader(event);

        if (items.get(key) == null) {
            items.put(key, Maps.newHashMap());
        }

        // Events with the same header and key share one stub, which is updated once per event.
        ItemStub saleItem = items.get(key).get(productKey);

        if (saleItem == null) {
            saleItem = new ItemStub();
        }

        processor.updateItemStub(productKey, saleItem, event);

        // Needed for a fresh stub; for an existing stub this stores the same object again.
        items.get(key).put(productKey, saleItem);
    }

    private void clearDocument(TDoc document) {
        // убираем пустые позиции из документа
        for (final TDocItem item : Lists.newArrayList(document.getItems())) {
            // Null amounts count as empty as well as zero ones.
            if (DecimalUtils.isNullOrZero(item.getAmount())) {
                document.removeItem(item);

                // Removed items are marked too, so reprocessing learns which items left the
                // document.
                markChanged(document, item);
            }
        }
    }

    private void clear() {
        changedItems.clear();
    }

    private void reprocessDocuments(final Collection<TDoc> documentsToProcess) {
        LOG.debug("Documents reprocessing start...");

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Documents with a processing veto are excluded; the rest are reprocessed if they are
        // PROCESSED or not yet in the entity manager. Persisted documents in any other status are
        // only saved.
        final Collection<TDoc> shouldBeProcessed = documentsToProcess.stream()
                .filter(doc -> {
                    if (doc.vetoProcessing()) {
                        return false;
                    }

                    return (doc.getStatus() == DocumentStatus.PROCESSED) || !entityManager.contains(doc);
                })
                .collect(Collectors.toList());

        // A PROCESSED document under a veto is sent back to status NEW instead of being
        // reprocessed.
        final Collection<TDoc> shouldBeUnProcessedList = documentsToProcess.stream()
                .filter(doc -> (doc.getStatus() == DocumentStatus.PROCESSED) && doc.vetoProcessing())
                .collect(Collectors.toList());

        final Set<TDoc> toUnprocess = Sets.newHashSet(shouldBeUnProcessedList);

        final StoreSessionAccessor storeSessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);
        // The session is opened and closed here only when no caller has it open already, so an
        // outer session survives this call.
        final boolean wasOpened = storeSessionAccessor.isOpened();
        if (!wasOpened) {
            storeSessionAccessor.beginUpdate();
        }
        try {
            tryReprocessDocuments(shouldBeProcessed, toUnprocess, storeSessionAccessor);
        } catch (RuntimeException e) {
            // Only a negative-balance failure is handled; any other exception propagates, with the
            // session still closed by the finally block.
            processNegativeStoreBalanceException(shouldBeProcessed, e, storeSessionAccessor);
        } finally {
            if (!wasOpened) {
                storeSessionAccessor.close();
            }
        }

        // сохраняем документы
        for (TDoc doc : documentsToProcess) {
            saveOrUpdateDocument(doc);
        }

        for (TDoc doc : toUnprocess) {
            saveOrUpdateDocument(doc);
        }

        LOG.debug("Documents reprocessing end.");
    }

    private void processNegativeStoreBalanceException(Collection<TDoc> shouldBeProcessed, RuntimeException e,
            StoreSessionAccessor storeSessionAccessor
    ) {
        // Unless hasCauseOfType reports a NegativeStoreBalanceException cause, the original
        // exception is rethrown unchanged.
        if (!RestoException.hasCauseOfType(e, NegativeStoreBalanceException.class)) {
            throw e;
        }
        // При отрицательном остатке документы не проводим, а ставим в статус Новый.
        LOG.warn.format(e, "Documents will be unprocessed");
        // Documents are not left half processed: every document meant for processing is saved as
        // NEW, and the session update is ended.
        storeSessionAccessor.get().setNegativeBalancesStatus(true);
        for (TDoc doc : shouldBeProcessed) {
            doc.saveWithStatus(DocumentStatus.NEW);
        }
        storeSessionAccessor.endUpdate();
    }

    @SuppressWarnings("deprecation")
    private void tryReprocessDocuments(Collection<TDoc> shouldBeProcessed, Set<TDoc> toUnprocess,
            StoreSessionAccessor sessionAccessor
    ) {
        // Grouping runs fully before any department is touched, so a document without a single
        // department fails with NullPointerException before any reprocessing.
        final Map<DepartmentEntity, List<TDoc>> shouldBeProcessedByDep = shouldBeProcessed.stream().collect(
                Collectors.groupingBy(t -> Objects.requireNonNull(t.getSingleDepartment()))
        );
        final Map<DepartmentEntity, List<TDoc>> toUnprocessedByDep = toUnprocess.stream().collect(
                Collectors.groupingBy(t -> Objects.requireNonNull(t.getSingleDepartment()))
        );

        // The union view also visits departments that only have documents to unprocess; a lookup
        // there may return null, hence the empty-list fallbacks below.
        final Sets.SetView<DepartmentEntity> documentDepartments = Sets.union(
                shouldBeProcessedByDep.keySet(),
                toUnprocessedByDep.keySet()
        );

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        for (DepartmentEntity department : documentDepartments) {
            final List<TDoc> docsToProcess = shouldBeProcessedByDep.get(department);
            final List<TDoc> docsToUnprocess = toUnprocessedByDep.get(department);

            // Read for each department from the cafe setup.
            boolean allowProcessSalesDocumentsThatBringsToNegativeBalances =
                    CafeSetup.getCafe().isAllowProcessSalesDocumentsThatBringsToNegativeBalances();

            boolean fifoDepartment = department.getAccountingMethod() == AccountingMethod.FIFO;

            /*
             * Если отрицательные остатки разрешены и подразделение не FIFO, документы подразделения
             * проводятся без транзакции; иначе проведение идет в транзакции с запретом отрицательных остатков.
             */
            if (allowProcessSalesDocumentsThatBringsToNegativeBalances && !fifoDepartment) {
                // The negative-balance flag is set for each department before its documents run,
                // and each branch ends the session update once that department is done.
                sessionAccessor.get().setNegativeBalancesStatus(true);
                reprocessDocuments(
                        docsToProcess != null ? docsToProcess : Collections.emptyList(),
                        docsToUnprocess != null ? docsToUnprocess : Collections.emptyList()
                );
                sessionAccessor.endUpdate();
            } else {
                sessionAccessor.get().setNegativeBalancesStatus(false);
                // An exception thrown inside propagates out to the catch in the caller.
                em.runTransacted(() -> {
                    // This branch passes only this department's documents.
                    reprocessDocuments(
                            docsToProcess != null ? docsToProcess : Collections.emptyList(),
                            docsToUnprocess != null ? docsToUnprocess : Collections.emptyList()
                    );
                    sessionAccessor.endUpdate();
                });
            }
        }
    }

    /**
     * For each document, only items marked in changedItems are applied; documents with no marks
     * are skipped.
     */
    private void reprocessDocuments(Collection<TDoc> shouldBeProcessed, Collection<TDoc> documentsToUnprocess) {
        for (TDoc doc : shouldBeProcessed) {
            final Collection<TDocItem> items = changedItems.get(doc);

            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            // Keeps only the changed items still in the document. Example: marked {A, B}, with B
            // removed by clearDocument, gives itemsToProcess {A}, while the full marked set {A, B}
            // is also passed along.
            final Collection<TDocItem> itemsToProcess = Lists.newArrayList();
            for (TDocItem item : doc.getItems()) {
                if (items.contains(item)) {
                    itemsToProcess.add(item);
                }
            }

            doc.reprocessPartially(DocumentReprocessItemSet.newInstance(items, itemsToProcess));
        }

        if (documentsToUnprocess != null) {
            for (final TDoc document : documentsToUnprocess) {
                document.saveWithStatus(DocumentStatus.NEW);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void saveOrUpdateDocument(TDoc doc) {
        // пометить документ как изменяемый
        doc.updating();

        final Date currentDate = new Date();

        if (doc.getDateCreated() == null) {
            doc.setDateCreated(currentDate);
        } else {
            doc.setDateModified(currentDate);
        }

        // The terminal note is added only when the current session has a terminal.
        final Terminal terminal = TerminalSessionImpl.get().getTerminal();
        if (terminal != null) {
            final String friendlyName = terminal.getFriendlyName();
            final String computerName = terminal.getComputerName();
            final String additionalComment = LocalizationUtil.getMessage(
                    RestoServerResources.DocumentCreatedAtTerminalAtDate,
                    friendlyName, computerName,
                    DateUtils.DATE_FORMAT.format(Objects.requireNonNull(doc.getCreatedInfo()).getDate())
            );
            // An empty comment is replaced; a non-empty one gets the note appended only if it does
            // not already mention this computer name, so repeated saves from one terminal add it
            // once.
            if (StringUtils.isEmpty(doc.getComment())) {
                doc.setComment(additionalComment);
            } else if (!doc.getComment().contains(computerName)) {
                // Example: "Checked." becomes "Checked. " plus the note, and "Checked" becomes
                // "Checked. " plus the note.
                final String delimiter = doc.getComment().endsWith(".") ? " " : ". ";
                doc.setComment(String.format("%s%s%s", doc.getComment(), delimiter, additionalComment));
            }
        }

        // Сохраняем.
        doc.mergeSaveOrUpdate();
    }

    private void markChanged(TDoc doc, TDocItem item) {
        // Marking the same pair twice keeps one entry.
        changedItems.put(doc, item);
    }

    private static boolean areFifoDepartmentsExist() {
        for (DepartmentEntity department : RestoServiceLocator.get(EntityManager.class)
                .getAllNotDeletedCopy(DepartmentEntity.class)) {
            if (department.getAccountingMethod() == AccountingMethod.FIFO) {
                return true;
            }
        }
        return false;
    }
}
