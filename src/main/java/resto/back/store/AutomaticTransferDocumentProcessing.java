/*
 * Keeps the documents that an automatic transfer document creates on its store's external store in
 * step with that document, and does so only in the chain edition. saveWithStatus records the
 * document in a field that every other method reads, then checks how the stores are set up. If a
 * check fails, it deletes the linked documents. If all checks pass, it unprocesses, rebuilds and
 * processes, or marks deleted the linked production document and outgoing invoice, according to
 * the status. When processing, the production document lists the dishes to prepare on the external
 * store, and the outgoing invoice writes goods off the external store at that store's cost. The
 * incoming invoice linked to that outgoing invoice is then processed.
 */
package resto.back.store;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.ProductValue;
import resto.chain.production.GoodRecord;
import resto.chain.production.ProductionService;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.front.processing.DocumentHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

/**
 * The type bounds let one processor read each item's product, size, amount factor, amount and
 * unit, and read or set the document's linked production document and outgoing invoice.
 */
public class AutomaticTransferDocumentProcessing<T extends AbstractStoreDocument<TItem> & PartiallyProcessableDocument<TItem, THeader> & AutomaticTransferDocument, TItem extends Entity & ProductSizeDocumentItem & ProductWithUnitDocumentItem, THeader extends DocumentHeader> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private T processingDocument = null;

    /**
     * The checks run in a fixed order and each failure returns after deleting the links. As a
     * result, a plain document, a non-automatic one, or one with a misconfigured store never keeps
     * stale linked documents.
     */
    public void saveWithStatus(@NotNull T document, @NotNull DocumentStatus status) {
        this.processingDocument = document;
        if (!EditionManager.INSTANCE.current().isChain()) {
            // Связанные документы на внешнем складе ведутся только в сетевой редакции.
            return;
        }
        
        // A document touching zero stores, or two or more, has no single internal store to pair
        // with an external one. For example, a document spanning two stores loses its links.
        if (this.processingDocument.getAllStores().size() != 1) {
            deleteLinkedDocuments();
            return;
        }

        Store internalStore = this.processingDocument.getAllStores().iterator().next();
        // A missing guid yields a null external store, which the next check treats the same as a
        // non-editable or non-automatic document.
        Store externalStore = internalStore.getExternalStoreGuid() == null ? null :
                RestoServiceLocator.get(EntityManager.class).get(Store.class, internalStore.getExternalStoreGuid());
        // Связанные документы создаются только для редактируемого автоматического документа, у склада которого есть внешний склад
        if (!this.processingDocument.isEditable() || !this.processingDocument.isAutomatic() || externalStore == null) {
            deleteLinkedDocuments();
            return;
        }
        // Проверка на настроенность складов.
        if (!internalStore.isUsedForInternalTransfers() || !externalStore.isUsedForInternalTransfers()) {
            LOG.warn.format(
                    "Stores[%s, %s] must be configured for automatic internal transfer. Processing as usual document.",
                    internalStore, externalStore);
            deleteLinkedDocuments();
            return;
        }
        // Проверка на разные отделы.
        if (Objects.equals(internalStore.getDepartment(), externalStore.getDepartment())) {
            LOG.warn.format("Departments for stores[%s, %s] used by automatic internal transfer must be different." +
                            "Processing as usual document.",
                    internalStore, externalStore);
            deleteLinkedDocuments();
            return;
        }

        // The external store must itself have no external store, so transfers never chain through
        // more than one store.
        if (externalStore.getExternalStoreGuid() != null) {
            LOG.warn.format("External store %s configured for automatic internal transfer must not have external store." +
                            "Processing as usual document.",
                    externalStore);
            deleteLinkedDocuments();
            return;
        }

        // A status other than these three leaves the linked documents exactly as they were.
        switch (status) {
            case NEW:
                unprocessWriteoffsFromExternalStore();
                break;
            case PROCESSED:
                processWriteoffsFromExternalStore(internalStore, externalStore);
                break;
            case DELETED:
                deleteWriteoffsFromExternalStore();
                break;
        }
    }

    /**
     * Linked documents are reverted to NEW rather than deleted, so they keep their ids and
     * numbers. A later PROCESSED save then finds them through the getters and reuses them.
     */
    private void unprocessWriteoffsFromExternalStore() {
        ProductionDocument productionDocument = processingDocument.getExternalProductionDocument();
        if (productionDocument != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unprocessing ProductionDocument [%s] created by AutomaticTransferDocument [%s]",
                        productionDocument, processingDocument));
            }
            productionDocument.saveWithStatus(DocumentStatus.NEW);
        }
        OutgoingInvoice outgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        if (outgoingInvoice != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unprocessing OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]",
                        outgoingInvoice, processingDocument));
            }
            outgoingInvoice.saveWithStatus(DocumentStatus.NEW);
        }
    }

    private void processWriteoffsFromExternalStore(@NotNull Store internalStore, @NotNull Store externalStore) {
        // A null result means no item is a dish that needs preparing, and mergeProductionDocument
        // has already deleted any earlier link.
        ProductionDocument doc = mergeProductionDocument(internalStore, externalStore);
        if (doc != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Processing ProductionDocument [%s] created by AutomaticTransferDocument [%s]",
                        doc, processingDocument));
            }
            // The old link is read before the new document is saved and stored, so the id
            // comparison shows whether this run replaced it.
            ProductionDocument existingDoc = processingDocument.getExternalProductionDocument();
            doc.saveAndProcess(internalStore.getRepresentativeSupplier(), getProductionDocumentProcessingDate());
            processingDocument.setExternalProductionDocument(doc);
            // Если поменялся идентификатор документа значит создаётся новый документ
            // в такой ситуации не меняем узел последнего изменения
            if (existingDoc == null || !existingDoc.getId().equals(doc.getId())) {
                // The flag is only ever cleared here, never set to true, so a replaced production
                // document keeps the transfer document's last modify node unchanged.
                processingDocument.setChangeLastModifyNode(false);
            }
        }

        // mergeOutgoingInvoice never returns null, so an invoice is processed even when it gets no
        // lines.
        OutgoingInvoice outgoingInvoice = mergeOutgoingInvoice(internalStore, externalStore);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Processing OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]",
                    outgoingInvoice, processingDocument));
        }
        OutgoingInvoice existingOutgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        outgoingInvoice.saveAndProcess(internalStore.getRepresentativeSupplier(), getOutgoingInvoiceProcessingDate());
        processingDocument.setExternalOutgoingInvoice(outgoingInvoice);
        // Если поменялся идентификатор документа значит создаётся новый документ
        // в такой ситуации не меняем узел последнего изменения
        if (existingOutgoingInvoice == null || !existingOutgoingInvoice.getId().equals(outgoingInvoice.getId())) {
            processingDocument.setChangeLastModifyNode(false);
        }

        // Its supplier side is the external store's representative supplier, and its date is the
        // outgoing invoice's incoming date. Its last modify node is cleared first, as for the
        // generated documents.
        IncomingInvoice incomingInvoice = outgoingInvoice.getLinkedIncomingInvoice();
        if (incomingInvoice != null) {
            incomingInvoice.setLastModifyNode(null);
            incomingInvoice.setChangeLastModifyNode(false);
            incomingInvoice.saveAndProcess(externalStore.getRepresentativeSupplier(), outgoingInvoice.getDateIncoming());
        } else {
            LOG.warn.format("IncomingInvoice for OutgoingInvoice [%s] was not created.", outgoingInvoice);
        }
    }

    /**
     * Unlike deleteLinkedDocuments, this path only changes status and keeps the references on the
     * transfer document.
     */
    private void deleteWriteoffsFromExternalStore() {
        ProductionDocument productionDocument = processingDocument.getExternalProductionDocument();
        if (productionDocument != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Deleting ProductionDocument [%s] created by AutomaticTransferDocument [%s]",
                        productionDocument, processingDocument));
            }
            productionDocument.saveWithStatus(DocumentStatus.DELETED);
        }
        OutgoingInvoice outgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        if (outgoingInvoice != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Deleting OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]",
                        outgoingInvoice, processingDocument));
            }
            outgoingInvoice.saveWithStatus(DocumentStatus.DELETED);
        }
    }

    @Nullable
    private ProductionDocument mergeProductionDocument(@NotNull Store internalStore, @NotNull Store externalStore) {
        // Получаем список позиций, которые нужно приготовить на внешнем складе,
        // берем только блюда с прямой стратегией списания
        Set<TItem> itemsNeedsToPrepare = Sets.newHashSet(Collections2.filter(processingDocument.getItems(),
                item -> isItemNeedToPrepare(item, internalStore)));

        // An empty set means nothing is prepared. The old production document is deleted and its
        // link cleared so that a stale one does not remain processed.
        if (itemsNeedsToPrepare.isEmpty()) {
            // Если список пуст, значит ничего не списываем и удаляем ранее созданный документ.
            deleteLinkedProductionDocument();
            return null;
        }
        // Ищем ранее созданный документ
        ProductionDocument doc = processingDocument.getExternalProductionDocument();
        if (doc == null) {
            // Либо создаем новый
            doc = createNewProductionDocument(externalStore);
        }

        // Clearing the node and disabling its change leaves the last modify node unset on this
        // generated document.
        doc.setLastModifyNode(null);
        doc.setChangeLastModifyNode(false);

        // Both stores are the external store, so the ingredients are consumed and the dish is
        // produced on that same store.
        doc.setStoreTo(externalStore);   // склад прихода - внешний склад
        doc.setStoreFrom(externalStore); // склад расхода - внешний склад
        doc.setDateModified(new Date());
        doc.setDateIncoming(getProductionDocumentProcessingDate());
        doc.setAutomatic(true);
        doc.setEditable(true);
        doc.setCorrected(false);
        doc.setComment(LocalizationUtil.getMessage(RestoServerResources.DOCUMENT_CREATED_BASED_ON,
                LocalizationUtil.getEnumName(this.processingDocument.getType()), this.processingDocument.getDocumentNumber()));
        // The user is blocked from saving this generated document by hand, since every processing
        // run overwrites its fields.
        doc.setDisableUserSaving(true);

        // Lines are rebuilt from scratch on each processing run, so lines removed from or changed
        // in the transfer document leave nothing behind.
        doc.getModifiableItems().clear();

        // The set holds items, not products, so two lines for one dish give two production lines,
        // in hash order rather than document order.
        for (TItem item : itemsNeedsToPrepare) {
            ProductionDocumentItem productionItem = doc.addItem(
                    item.getProduct(),
                    item.getProductSize(),
                    item.getAmountFactor(),
                    item.getAmount());
            productionItem.setAmountUnit(item.getAmountUnit());
        }

        return doc;
    }

    /**
     * An item qualifies only if its product is a dish, has an assembly chart at the production
     * date, and that chart's writeoff strategy for the internal store is DIRECT. A dish with no
     * chart, or with a non-direct strategy, is skipped.
     */
    private boolean isItemNeedToPrepare(
            @NotNull TItem item,
            @NotNull Store store) {
        // Готовятся только блюда с прямой стратегией списания.
        Product product = item.getProduct();
        AssemblyChartTable assemblyChartTable = RestoServiceLocator.get(AssemblyChartTable.class);
        // The chart is looked up by product alone, so the item's size plays no part in this
        // choice.
        AssemblyChart productChart = assemblyChartTable.getChart(item.getProduct(), getProductionDocumentProcessingDate());
        return product.getType() == ProductType.DISH
                && productChart != null
                && productChart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.DIRECT;
    }

    @NotNull
    private ProductionDocument createNewProductionDocument(@NotNull Store store) {
        // The new document is dated with the transfer document's incoming date, and both of its
        // stores are the external store passed in. mergeProductionDocument then overwrites the
        // date and stores.
        ProductionDocument res = new ProductionDocument(this.processingDocument.getDateIncoming(), "", store, store);
        // The number is generated after construction because the generator takes the document
        // itself.
        res.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(res));
        res.setDateCreated(new Date());

        LOG.info(String.format("Creating new ProductionDocument[%s] for AutomaticTransferDocument [%s]", res, this.processingDocument));
        return res;
    }

    /**
     * Формирует расходную накладную по позициям документа с учётом стратегий списания,
     * по себестоимости внешнего склада.
     */
    @NotNull
    private OutgoingInvoice mergeOutgoingInvoice(@NotNull Store internalStore, @NotNull Store externalStore) {
        // Ищем ранее созданный
        OutgoingInvoice outgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        if (outgoingInvoice == null) {
            // Либо создаем новый
            outgoingInvoice = createNewOutgoingInvoice();
        }

        outgoingInvoice.setLastModifyNode(null);
        outgoingInvoice.setChangeLastModifyNode(false);
        // The supplier is the internal store's representative supplier and the default store is
        // the external one, so goods leave the external store toward the internal store.
        outgoingInvoice.setDateIncoming(getOutgoingInvoiceProcessingDate());
        outgoingInvoice.setSupplier(internalStore.getRepresentativeSupplier());
        outgoingInvoice.setDefaultStore(externalStore);

        outgoingInvoice.setCorrected(false);
        outgoingInvoice.setAutomatic(true);
        outgoingInvoice.setEditable(true);
        outgoingInvoice.setComment(LocalizationUtil.getMessage(RestoServerResources.DOCUMENT_CREATED_BASED_ON,
                LocalizationUtil.getEnumName(this.processingDocument.getType()), this.processingDocument.getDocumentNumber()));
        outgoingInvoice.setDateModified(new Date());
        outgoingInvoice.setDisableUserSaving(true);

        // As with the production document, lines are rebuilt from scratch each time.
        outgoingInvoice.getModifiableItems().clear();

        PriceTable priceTable = PriceTable.getInstance();

        // Считаем количество каждого продукта
        Map<Product, BigDecimal> amounts = Maps.newHashMap();
        // Amounts are summed per product across all lines, with no filter by dish or strategy. For
        // example, lines of 2 and 3 for one product give 5, and neither size nor amount unit
        // splits the key.
        for (TItem item : this.processingDocument.getItems()) {
            Product p = item.getProduct();
            if (amounts.containsKey(p)) {
                amounts.put(p, amounts.get(p).add(item.getAmount()));
            } else {
                amounts.put(p, (item).getAmount());
            }
        }

        // The goods list is built from the summed amounts at the production document's processing
        // date, with the internal store passed in to look up writeoff strategies.
        List<GoodRecord> goodRecords = ProductionService.getGoodsListConsideringWriteoffStrategy(
                getProductionDocumentProcessingDate(),
                amounts,
                internalStore
        );

        // Добавляем строки в документ.
        for (GoodRecord good : goodRecords) {
            // Cost comes from the external store's price table at the production date. When there
            // is no value, the line sum is zero.
            final ProductValue goodCost = priceTable.getProductValue(
                    new StoreProductPair(externalStore, good.getProduct()),
                    getProductionDocumentProcessingDate()
            );
            OutgoingInvoiceItem item = outgoingInvoice.addItem(
                    good.getProduct(),
                    internalStore,
                    good.getAmount(),
                    goodCost == null ? BigDecimal.ZERO : goodCost.getAverageProductSum(good.getAmount())
            );
            // The line was added with the internal store, then its store is switched to the
            // external one. The price without VAT is recomputed last, after the sum and store are
            // in place.
            item.setAmountUnit(good.getUnit());
            // Списание строки идёт с внешнего склада
            item.setStore(externalStore);
            item.recomputeAndUpdatePriceWithoutNds();
        }
        return outgoingInvoice;
    }

    /**
     * Both date helpers pass the same business day and incoming date to DocumentService and differ
     * only in document type, so the two linked documents may get different processing dates.
     */
    private Date getOutgoingInvoiceProcessingDate() {
        return DocumentService.getDocumentProcessingDate(
                DocumentType.OUTGOING_INVOICE,
                processingDocument.getBizDay().toDate(),
                processingDocument.getDateIncoming());
    }

    private Date getProductionDocumentProcessingDate() {
        return DocumentService.getDocumentProcessingDate(
                DocumentType.PRODUCTION_DOCUMENT,
                processingDocument.getBizDay().toDate(),
                processingDocument.getDateIncoming());
    }

    @NotNull
    private OutgoingInvoice createNewOutgoingInvoice() {
        // The supplier and stores start as null and are filled in by mergeOutgoingInvoice before
        // processing.
        OutgoingInvoice res = new OutgoingInvoice(this.processingDocument.getDateIncoming(), "", null, null, null);
        res.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(res));
        res.setDateCreated(new Date());

        LOG.info(String.format("Creating new OutgoingInvoice [%s] for AutomaticTransferDocument [%s]", res, this.processingDocument));
        return res;
    }

    /**
     * Used whenever the transfer no longer qualifies. Unlike a DELETED save, this deletes the
     * documents and clears both references, so a later qualifying save creates new ones with new
     * numbers.
     */
    private void deleteLinkedDocuments() {
        deleteLinkedProductionDocument();
        deleteLinkedOutgoingInvoice();
    }

    private void deleteLinkedProductionDocument() {
        ProductionDocument document = processingDocument.getExternalProductionDocument();
        if (document != null) {
            LOG.info(String.format("Deleting ProductionDocument [%s] created by AutomaticTransferDocument [%s]", document, this.processingDocument));
            document.delete();
            // The reference is cleared right after deletion so that the next merge creates a fresh
            // document instead of reusing a deleted one.
            processingDocument.setExternalProductionDocument(null);
        }
    }

    private void deleteLinkedOutgoingInvoice() {
        OutgoingInvoice document = processingDocument.getExternalOutgoingInvoice();
        if (document != null) {
            LOG.info(String.format("Deleting OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]", document, this.processingDocument));
            document.delete();
            processingDocument.setExternalOutgoingInvoice(null);
        }
    }
}
