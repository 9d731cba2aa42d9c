/*
 * Provides the remote "production" operations of a restaurant chain. These turn processed
 * production orders into linked internal transfers or outgoing invoices, build production
 * documents from consolidated orders, expand assembly charts into nested station charts, and list
 * the ingredients needed for production together with store remainders. For linked documents, the
 * path runs from the processed orders through createLinkedDocuments. That method chooses transfers
 * or invoices from two properties and the order's stores and departments. A create helper then
 * builds one document per executor store, and setLinkedDocumentsToProductionOrderDocument saves
 * them and attaches them to the order. Station charts are built by createStationChartItemExtended
 * and createSubStationChartExtended calling each other, with a shared set of the products on the
 * current path to stop cycles.
 */
package resto.chain.production;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import jersey.repackaged.com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentEvents;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.DocumentHelper;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductType;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.StationChartExtended;
import resto.back.store.StationChartItemExtended;
import resto.back.store.Store;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.front.CafeSetup;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * A stateless holder of static operations registered under the service name "production"; its only
 * field is the logger, and every collaborator is fetched through RestoServiceLocator on each call.
 */
@RemoteService(name = "production")
public class ProductionService {
    /**
     * Used only to warn when an assembly chart cycle is found while building station charts.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Проведенные заявки потребителя на производство
     */
    public static Collection<ProductionOrderDocument> getProductionOrders(Date date, DepartmentEntity departmentTo, Guid blankId) {
        // The business-day criteria spans from date to date, so only orders of that single day are
        // loaded, read-only, and the remaining conditions are checked in memory.
        Collection<ProductionOrderDocument> productionOrders = RestoServiceLocator.get(DocumentsDao.class)
                .getDocumentsReadOnly(ProductionOrderDocument.class, DateUtils.getBizDaysCriteria(date, date));


        // Objects.equals makes both comparisons null-safe: a null departmentTo or blankId matches
        // only orders whose field is also null. The result is Guava's filtered view over the
        // loaded collection, and the predicate is applied while iterating.
        return Collections2.filter(
                    productionOrders,
                    doc -> doc!=null &&
                            doc.getStatus() == DocumentStatus.PROCESSED &&
                            Objects.equals(doc.getDepartmentTo(), departmentTo) &&
                            Objects.equals(doc.getOrderBlankId(), blankId)
                );
    }

    /**
     * Создает связанные документы (внутренние перемещения или расходные накладные) по проведенным заявкам
     * потребителя на указанную дату и сохраняет их в копиях заявок.
     */
    @Op
    public static void shipProduction(
            @Arg("date") Date date,
            @Arg("departmentTo") DepartmentEntity departmentTo,
            @Arg("orderBlankId") Guid orderBlankId
    ) {
        // Runs before anything is built or numbered, so a date the entity manager rejects creates
        // no documents at all.
        RestoServiceLocator.get(EntityManager.class).assertDateInPeriod(date);

        Collection<ProductionOrderDocument> productionOrderDocuments = getProductionOrders(date, departmentTo, orderBlankId);

        // Each order is handled on its own; an exception partway through leaves the earlier orders
        // already processed in this loop.
        for (ProductionOrderDocument document : productionOrderDocuments) {
            // getProductionOrders already keeps only processed documents, so this repeats that
            // rule inside the loop.
            if (document.getStatus() != DocumentStatus.PROCESSED) {
                throw Exceptions.illegalState("document %s must be is processed state", document);
            }
            // Linked documents are dated on the requested day, using the time of day at the moment
            // of this call; the value is recomputed for every order.
            LocalDate dayIncoming = new LocalDate(date);
            LocalDateTime currDateTimeIncoming = dayIncoming.toLocalDateTime(LocalTime.now());

            List<ProductionOrderLinkedDocument> linkedDocuments = createLinkedDocuments(document, dayIncoming, currDateTimeIncoming);

            // The loaded order is not changed. A deep clone has its links cleared, receives the
            // new documents and is saved with the original status, so the saved order points only
            // at the documents created in this call.
            ProductionOrderDocument copy = XMLConverter.INSTANCE.deepClone(document, false);
            copy.deleteLinkedDocuments();
            setLinkedDocumentsToProductionOrderDocument(linkedDocuments, copy);
            copy.saveWithStatus(document.getStatus());
        }
    }

    /**
     * Each linked document is saved first and then sorted by its concrete type. Any implementation
     * other than InternalTransfer or OutgoingInvoice throws, after the earlier documents in the
     * list have already been saved.
     */
    private static void setLinkedDocumentsToProductionOrderDocument(
            Collection<ProductionOrderLinkedDocument> linkedDocuments,
            ProductionOrderDocument productionOrderDocument
    ) {
        Collection<InternalTransfer> linkedInternalTransfers = new ArrayList<>();
        Collection<OutgoingInvoice> linkedOutgoingInvoices = new ArrayList<>();

        for (ProductionOrderLinkedDocument linkedDocument : linkedDocuments) {
            linkedDocument.save();

            if (linkedDocument instanceof InternalTransfer) {
                linkedInternalTransfers.add((InternalTransfer)linkedDocument);
            } else if (linkedDocument instanceof OutgoingInvoice) {
                linkedOutgoingInvoices.add((OutgoingInvoice)linkedDocument);
            } else {
                throw RestoException.format("unexpected ProductionOrderLinkedDocument implementation");
            }
        }

        // updating() and update() bracket the two setters. Both lists are always set, so an order
        // whose documents are all transfers gets an empty invoice list, and the reverse.
        productionOrderDocument.updating();
        productionOrderDocument.setLinkedInternalTransfers(linkedInternalTransfers);
        productionOrderDocument.setLinkedOutgoingInvoices(linkedOutgoingInvoices);
        productionOrderDocument.update();
    }

    /**
     * Returns the linked documents of every given order, concatenated in the order of the ids. A
     * duplicate id repeats its documents, an empty id list gives an empty result, and an unknown
     * id aborts the whole call.
     */
    @Op
    @UsesDB
    public static List<AbstractDocument<?>> getLinkedDocumentsByProductionOrders(@Arg("documentIds") List<Guid> documentIds) {
        List<AbstractDocument<?>> documents = new ArrayList<>();

        for (Guid documentId : documentIds) {
            ProductionOrderDocument document = RestoServiceLocator.get(DocumentsDao.class)
                    .getDocument(ProductionOrderDocument.class, documentId);

            if (document == null) {
                throw RestoException.format("Couldn't find document with id %s", documentId);
            }

            // Linked documents are exposed through their own interface, so each is cast to
            // AbstractDocument to build the returned list.
            Collection<AbstractDocument<?>> linkedDocuments = document
                    .getLinkedDocuments(false)
                    .stream()
                    .map(linkedDocument -> (AbstractDocument<?>) linkedDocument)
                    .collect(Collectors.toList());

            documents.addAll(linkedDocuments);
        }

        return documents;
    }

    /**
     * Unlike shipProduction, this works on one order by id and takes the date from the order's
     * business day and incoming date-time. It changes the loaded order itself instead of a clone
     * and returns the new documents in creation order.
     */
    @Op
    public static List<AbstractDocument<?>> createDocumentsByProductionOrder(@Arg("documentId") Guid documentId) {
        ProductionOrderDocument document = RestoServiceLocator.get(DocumentsDao.class)
                .getDocument(ProductionOrderDocument.class, documentId);

        if (document == null) {
            throw RestoException.format("Couldn't find document with id %s", documentId);
        }

        // An order that is not processed is refused with a user-facing error before any document
        // is built.
        if (document.getStatus() != DocumentStatus.PROCESSED) {
            throw DisplayableException.error(RestoServerErrors.Production_order_document_must_be_processed_for_uploading);
        }

        List<AbstractDocument<?>> documents = new ArrayList<>();

        List<ProductionOrderLinkedDocument> linkedDocuments = createLinkedDocuments(
                document,
                document.getBizDay(),
                document.getDateTimeIncoming().toLocalDateTime()
        );

        // The previous links are cleared before the new set is attached, so repeated calls replace
        // links rather than add to them.
        document.deleteLinkedDocuments();
        setLinkedDocumentsToProductionOrderDocument(linkedDocuments, document);

        for (ProductionOrderLinkedDocument linkedDocument : linkedDocuments) {
            documents.add((AbstractDocument<?>)linkedDocument);
        }

        return documents;
    }

    /** Создание связанных документов по заявкам **/
    private static List<ProductionOrderLinkedDocument> createLinkedDocuments(
            ProductionOrderDocument productionOrderDocument,
            LocalDate day,
            LocalDateTime dateTime
    ) {
        boolean accountingInChainOnly = RestoServiceLocator.get(RestoProperties.class).isAccountingOnlyInChain();

        boolean forceCreateInvoicesForDifferentJurpersons = RestoServiceLocator.get(RestoProperties.class)
                .isForceCreateInvoiceForDifferentJurpersons();

        // A customer department is required only when the order is not marked with the supplier
        // flag; without one, requireNonNull throws with the order in its message.
        if (!productionOrderDocument.isSupplierTo()) {
            Objects.requireNonNull(
                productionOrderDocument.getDepartmentTo(),
                String.format("departmentTo must be not null in %s", productionOrderDocument)
            );
        }

        // The customer side needs either an ordering store, or a supplier on an order without the
        // supplier flag. For example, no store with the flag set fails here even if a supplier is
        // present.
        if (productionOrderDocument.getStoreFrom() == null && (productionOrderDocument.getSupplier() == null || productionOrderDocument.isSupplierTo())) {
            throw RestoException.format("Neither the ordering store nor the ordering supplier is set in production order document: %s", productionOrderDocument);
        }

        // Linked documents are internal transfers when the ordering store is set and either
        // accounting is kept only in the chain without forced invoices between legal entities, or
        // accounting is kept only in the chain and the customer department and the store's
        // department share one legal entity, or the customer department is the store's own
        // department. Otherwise they are outgoing invoices. When the supplier flag is set,
        // getDepartmentTo() may be null, so the legal entity comparison checks it first.
        if (
                productionOrderDocument.getStoreFrom() != null &&
                        (
                            (accountingInChainOnly && !forceCreateInvoicesForDifferentJurpersons) ||
                            (
                                    accountingInChainOnly &&
                                    productionOrderDocument.getDepartmentTo() != null &&
                                    Objects.equals(
                                            productionOrderDocument.getDepartmentTo().getJurPerson(),
                                            productionOrderDocument.getStoreFrom().getDepartment().getJurPerson()
                                    )
                            ) ||
                            Objects.equals(productionOrderDocument.getDepartmentTo(), productionOrderDocument.getStoreFrom().getDepartment())
                        )
        ) {
            return createInternalTransfers(
                    productionOrderDocument,
                    DocumentService.getDocumentProcessingDate(DocumentType.INTERNAL_TRANSFER, day, dateTime)
            );
        }

        // Example of the invoice path: accounting only in the chain, invoices forced between legal
        // entities, and a customer department with another legal entity that is not the store's
        // department. None of the conditions holds, so invoices are created. This path is also
        // taken whenever there is no ordering store.
        return createOutgoingInvoices(
                productionOrderDocument,
                DocumentService.getDocumentProcessingDate(DocumentType.OUTGOING_INVOICE, day, dateTime)
        );
    }

    /**
     * Builds one invoice per executor store, addressed to the customer counterparty. That is the
     * store's representative supplier when the order has a store, otherwise the order's supplier.
     * Both the customer store and each executor store must allow internal transfers, or a
     * displayable error naming the store is thrown.
     */
    private static List<ProductionOrderLinkedDocument> createOutgoingInvoices(ProductionOrderDocument productionOrderDocument, LocalDateTime creationDate) {
        List<ProductionOrderLinkedDocument> result = new ArrayList<>();

        Store customerStore = productionOrderDocument.getStoreFrom();

        if (customerStore != null) {
            checkStoreForInternalTransfers(customerStore);
        }

        User customerSupplier = customerStore == null ? productionOrderDocument.getSupplier() : customerStore.getRepresentativeSupplier();
        DocumentNumberManager documentNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);

        // Stores are checked inside the loop, so an invalid later store fails after earlier
        // invoices have already been built and numbered.
        for (Store executionStore : productionOrderDocument.getExecutorStores()) {
            checkStoreForInternalTransfers(executionStore);

            OutgoingInvoice outgoingInvoice = new OutgoingInvoice(
                    creationDate.toDate(),
                    "",
                    customerSupplier,
                    CafeSetup.getCafe().getDefaultInvoiceAccountTo(),
                    CafeSetup.getCafe().getDefaultInvoiceRevenueAccount(),
                    executionStore
            );
            // Each document takes a new number from the manager, which also advances the counter.
            outgoingInvoice.setDocumentNumber(documentNumberManager.generateNewAndIncrement(outgoingInvoice));
            outgoingInvoice.setComment(getCommentForLinkedDocument(productionOrderDocument));

            // A due date is set only when there is a counterparty; DocumentHelper derives it from
            // the creation date and that supplier.
            if (customerSupplier != null) {
                outgoingInvoice.setDueDate(DocumentHelper.getPaymentDate(creationDate.toDate(), customerSupplier));
            }

            for (ProductionOrderItem item : productionOrderDocument.getItemsByExecutionStore(executionStore)) {
                // Each order item becomes one invoice item with the product, the executor store,
                // the ordered amount and zero as the last value. The item also keeps its comment
                // and container.
                OutgoingInvoiceItem invoiceItem = outgoingInvoice.addItem(item.getProduct(), executionStore, item.getAmount(), BigDecimal.ZERO);
                invoiceItem.setComment(item.getComment());
                invoiceItem.setContainerId(item.getContainerId());

                // The VAT percent is copied only when the product has a tax category. The price
                // without VAT is recomputed afterwards in either case, so it reflects whatever
                // percent the item holds.
                if(item.getProduct().getTaxCategory() != null) {
                    invoiceItem.setNdsPercent(item.getProduct().getTaxCategory().getVatPercent());
                }
                invoiceItem.recomputeAndUpdatePriceWithoutNds();
            }

            ensureEventsForNewDoc(outgoingInvoice);
            result.add(outgoingInvoice);
        }

        return result;
    }

    /**
     * Builds one transfer per executor store, from that store to the ordering store. It is reached
     * only when the ordering store is set and runs no store checks. Only product, amount and
     * container are copied to items, not item comments.
     */
    private static List<ProductionOrderLinkedDocument> createInternalTransfers(ProductionOrderDocument productionOrderDocument, LocalDateTime creationDate) {
        List<ProductionOrderLinkedDocument> result = new ArrayList<>();
        DocumentNumberManager documentNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);

        Store customerStore = productionOrderDocument.getStoreFrom();

        for (Store executionStore : productionOrderDocument.getExecutorStores()) {
            InternalTransfer internalTransfer = new InternalTransfer(
                    creationDate.toDate(),
                    "",
                    executionStore,
                    customerStore
            );
            internalTransfer.setDocumentNumber(documentNumberManager.generateNewAndIncrement(internalTransfer));
            internalTransfer.setComment(getCommentForLinkedDocument(productionOrderDocument));

            for (ProductionOrderItem item : productionOrderDocument.getItemsByExecutionStore(executionStore)) {
                InternalTransferItem internalTransferItem = internalTransfer.addItem(item.getProduct(), item.getAmount());
                internalTransferItem.setContainerId(item.getContainerId());
            }

            ensureEventsForNewDoc(internalTransfer);
            result.add(internalTransfer);
        }

        return result;
    }

    /**
     * A localized text carrying the order's document number, so each linked document refers back
     * to the order it came from.
     */
    private static String getCommentForLinkedDocument(ProductionOrderDocument productionOrderDocument) {
        return LocalizationUtil.getMessage(
                RestoServerErrors.ProductionOrderDocument_created_based_on_order,
                productionOrderDocument.getDocumentNumber()
        );
    }

    /**
     * Used for the stores on both sides of outgoing invoices, not only for transfers.
     */
    private static void checkStoreForInternalTransfers(Store store) {
        if (!store.isUsedForInternalTransfers()) {
            throw DisplayableException.error(
                    RestoServerErrors.InternalTransfer_store_is_not_applicable,
                    store.getName()
            );
        }
    }

    /**
     * The modified info is taken from the document's creation date and user before the created
     * info is overwritten with the current operation date and session user, so the order of these
     * two calls matters. The creation event fires before the document is saved.
     */
    private static void ensureEventsForNewDoc(AbstractDocument<?> document) {
        document.setModifiedInfo(new OperationInfo(document.getDateCreated(), document.getUserCreated()));
        document.setCreatedInfo(new OperationInfo(
                TerminalSessionImpl.getOpDate(),
                TerminalSessionImpl.getUserSafe()
        ));

        DocumentEvents.fireDocumentCreated(document);
    }


    /**
     * Таб. ПЛ. Формирует отдельную ПН по каждому складу (если в консолидированных заявках есть продукты для разных
     * складов, то для каждого склада создается свой документ)
     */
    @Op
    @UsesDB
    public static List<ProductionDocument> createProductionDocumentByList(
            @Arg("consolidatedOrderlist") List<ConsolidatedOrder> consolidatedOrderlist
    ) {
        // Groups orders by target store. Only orders with a product of type DISH or PREPARED and a
        // target store count, and amounts are summed per product and container pair. For example,
        // orders of 2 and 3 for the same product, container and store give one entry of 5.
        Map<Store, AmountMap<ProductContainerKey, BigDecimal>> orderStoreToMap = new HashMap<>();

        for (ConsolidatedOrder order : consolidatedOrderlist) {
            if (order.getProduct() != null
                    && (order.getProduct().getType() == ProductType.DISH || order.getProduct().getType() == ProductType.PREPARED)
                    && order.getStoreTo() != null) {
                if (!orderStoreToMap.containsKey(order.getStoreTo())) {
                    AmountMap<ProductContainerKey, BigDecimal> orderMap = AmountMap.newInstance();
                    orderStoreToMap.put(order.getStoreTo(), orderMap);
                }
                orderStoreToMap.get(order.getStoreTo()).add(new ProductContainerKey(order.getProduct(), order.getContainerId()), order.getAmount());
            }
        }

        // TreeMap хранит значения отсортированными по ключам
        Map<Store, TreeMap<ProductContainerKey, BigDecimal>> orderStoreToTree = new HashMap<>();

        for (Map.Entry<Store, AmountMap<ProductContainerKey, BigDecimal>> storeAmountMapEntry : orderStoreToMap.entrySet()) {
            // Within each document, items follow the natural ordering of ProductContainerKey,
            // which a TreeMap without a comparator requires keys to provide.
            TreeMap<ProductContainerKey, BigDecimal> treeMap = new TreeMap<>();
            treeMap.putAll(storeAmountMapEntry.getValue().getAmounts());
            orderStoreToTree.put(storeAmountMapEntry.getKey(), treeMap);
        }

        List<ProductionDocument> documentList = new ArrayList<>();

        // Creates one production document per store, passing the store for both store arguments,
        // dated now, with a next number for the production document type. The order of the
        // documents follows HashMap iteration and is not defined.
        for (Map.Entry<Store, TreeMap<ProductContainerKey, BigDecimal>> storeTreeMapEntry : orderStoreToTree.entrySet()) {
            ProductionDocument document = new ProductionDocument(
                    Calendar.getInstance().getTime(),
                    DocumentService.getNextDocumentNumber(DocumentType.PRODUCTION_DOCUMENT),
                    storeTreeMapEntry.getKey(),
                    storeTreeMapEntry.getKey()
            );

            // Every item uses the default product size and amount factor, keeping the summed
            // amount and the container of its key.
            for (Map.Entry<ProductContainerKey, BigDecimal> treeMapEntry : storeTreeMapEntry.getValue().entrySet()) {
                ProductionDocumentItem item = document.addItem(
                        treeMapEntry.getKey().getProduct(),
                        ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                        ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,
                        treeMapEntry.getValue()
                );
                item.setContainerId(treeMapEntry.getKey().getContainerId());
            }

            // Documents are returned editable and are not saved by this method.
            document.setEditable(true);
            documentList.add(document);
        }
        return documentList;
    }

    /**
     * Табл. ПЛ. Список для терм. расчета запчастей на заготовочный стол
     */
    @Op
    @UsesDB
    public static List<StationChartExtended> getStationCardList(
            @Arg("date") Date date,
            @Arg("orderMap") List<Pair<Product, BigDecimal>> orderMap
    ) {
        List<StationChartExtended> result = new ArrayList<>();
        // Builds one chart per pair in input order; duplicate products give separate charts.
        for (Pair<Product, BigDecimal> productAmountPair : orderMap) {
            StationChartExtended chart = createStationChartExtended(productAmountPair.getFirst(), productAmountPair.getSecond(), date);
            result.add(chart);
        }
        return result;
    }

    @UsesDB
    @NotNull
    private static StationChartExtended createStationChartExtended(Product product, BigDecimal amount, Date date) {
        // The top chart uses the ordered amount and a coefficient of one. It gets items only when
        // an assembly chart is valid on the date; otherwise it is returned empty.
        StationChartExtended chart = new StationChartExtended(product, amount, BigDecimal.ONE);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, date);
        if (assemblyChart != null) {

            Set<ProductSize> sizes;
            // With an active scale and the SPECIFIC strategy, only items whose size specification
            // is an enabled size of that scale are kept; this reads all ProductSize entities each
            // time. Otherwise the set holds only null, so only items without a size specification
            // are kept.
            if (product.getProductScaleActive() != null && assemblyChart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.SPECIFIC) {
                sizes = em.getAll(ProductSize.class).stream()
                        .filter(productSize -> productSize.getProductScale().equals(product.getProductScaleActive()))
                        .filter(productSize -> product.getDisabledProductSizes() == null || !product.getDisabledProductSizes().contains(productSize.getId()))
                        .collect(Collectors.toSet());
            } else {
                sizes = Sets.newHashSet((ProductSize) null);
            }

            for (AssemblyChartItem chartItem : assemblyChart.getItems()) {
                if (!sizes.contains(chartItem.getProductSizeSpecification())) {
                    continue;
                }
                // Each top item starts with a parent per-unit amount of one and a new block set
                // that already holds the product, so a chart that lists its own product directly
                // gets no nested chart.
                StationChartItemExtended item = createStationChartItemExtended(BigDecimal.ONE, chart, chartItem, date, Sets.newHashSet(product));
                if (item != null) {
                    chart.addItem(item);
                }
            }
        }
        return chart;
    }

    @NotNull
    private static BigDecimal getRealAmountForValue(BigDecimal parentAmountIn, BigDecimal amount, BigDecimal assembledAmount) {
        // Computes parent per-unit amount times the item's amount, divided by the chart's
        // assembled amount, using the assembly-chart arithmetic. Example: parent 1, amount 0.5,
        // assembled 2 gives 0.25 per unit.
        return DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.divide(parentAmountIn.multiply(amount), assembledAmount);
    }

    @UsesDB
    @Nullable
    private static StationChartItemExtended createStationChartItemExtended(BigDecimal parentAmountIn, @NotNull StationChartExtended stationChart, @NotNull AssemblyChartItem chartItem, Date date, Set<Product> infiniteRecursionBlockSet) {
        // The assembled amount comes from the chart that owns this item, so each level divides by
        // its own chart's output.
        BigDecimal assembledAmount = chartItem.getChart().getAssembledAmount();

        StationChartExtended subChart = null;

        if (chartItem.getProduct().getType() == ProductType.PREPARED) {
            // A prepared product gets its own nested chart, built from the per-unit amount of this
            // item. createSubStationChartExtended calls back into this method, so the nesting goes
            // as deep as the charts do; a product already being expanded on the current path gets no
            // nested chart.
            if (infiniteRecursionBlockSet.add(chartItem.getProduct())) {
                // The nested chart gets the total ordered amount and this item's per-unit input as
                // its parent amount. Removing the product afterwards limits the set to the current
                // path, so sibling branches with the same prepared product are each expanded.
                subChart = createSubStationChartExtended(chartItem.getProduct(), stationChart.getAmount(), getRealAmountForValue(parentAmountIn, chartItem.getAmountIn(), assembledAmount), date, infiniteRecursionBlockSet);
                infiniteRecursionBlockSet.remove(chartItem.getProduct());
            } else {
                LOG.warn.format("Cycle recursion detected in assembly charts: %s", infiniteRecursionBlockSet);
            }
        }

        // Scales the per-unit amounts to the whole chart amount. Example: chart amount 10, parent
        // 1, amount in 0.5, assembled 2 gives 0.25 per unit and 2.5 in total.
        BigDecimal fullParentAmountIn = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.multiply(stationChart.getAmount(), parentAmountIn);

        // Arguments in order: nested chart or null, product, per-unit in, middle and out amounts,
        // then total in, middle and out amounts, then the sort weight.
        return new StationChartItemExtended(
                subChart,
                chartItem.getProduct(),
                getRealAmountForValue(parentAmountIn, chartItem.getAmountIn(), assembledAmount),
                getRealAmountForValue(parentAmountIn, chartItem.getAmountMiddle(), assembledAmount),
                getRealAmountForValue(parentAmountIn, chartItem.getAmountOut(), assembledAmount),
                getRealAmountForValue(fullParentAmountIn, chartItem.getAmountIn(), assembledAmount),
                getRealAmountForValue(fullParentAmountIn, chartItem.getAmountMiddle(), assembledAmount),
                getRealAmountForValue(fullParentAmountIn, chartItem.getAmountOut(), assembledAmount),
                chartItem.getSortWeight()
        );
    }

    @UsesDB
    @NotNull
    private static StationChartExtended createSubStationChartExtended(Product product, BigDecimal amount, BigDecimal chartItemAmountIn, Date date, Set<Product> infiniteRecursionBlockSet) {
        AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, date);

        // The coefficient is one divided by the assembled amount, rounded half-down to four
        // places. For example, 3 gives 0.3333 and 8 gives 0.125. It falls back to one when there
        // is no chart or the assembled amount is zero.
        BigDecimal koefOne = (assemblyChart != null && assemblyChart.getAssembledAmount().compareTo(BigDecimal.ZERO) != 0) ? BigDecimal.ONE.divide(assemblyChart.getAssembledAmount(), 4, RoundingMode.HALF_DOWN) : BigDecimal.ONE;
        // The nested chart keeps the top ordered amount unchanged, so total amounts at every depth
        // are scaled by that same amount. Items at this depth are not filtered by size.
        StationChartExtended chart = new StationChartExtended(product, amount, koefOne);
        if (assemblyChart != null) {
            for (AssemblyChartItem chartSubItem : assemblyChart.getItems()) {
                // This item's per-unit input becomes the parent amount of the sub-items, so
                // amounts multiply down the nesting. Example: outer per-unit 0.25 with an inner
                // amount of 4 over an assembled amount of 2 gives 0.5.
                StationChartItemExtended item = createStationChartItemExtended(chartItemAmountIn, chart, chartSubItem, date, infiniteRecursionBlockSet);
                if (item != null) {
                    chart.addItem(item);
                }
            }
        }
        return chart;
    }

    /**
     * Табл. ПЛ. Список ингредиентов для производства с остатками на складе
     */
    @Op
    @UsesDB
    public static List<GoodRecord> getGoodsList(
            @Arg("date") Date date,
            @Arg("orderMap") Map<Product, BigDecimal> orderMap,
            @Arg("store") Store store
    ) {
        // Counts prepared charts regardless of the store's write-off strategy.
        return getGoodsList(date, orderMap, store, false);
    }

    /**
     * Табл. ПЛ. Список ингредиентов для производства с остатками на складе с учетом стратегии списания
     */
    @Op
    @UsesDB
    public static List<GoodRecord> getGoodsListConsideringWriteoffStrategy(
            @Arg("date") Date date,
            @Arg("orderMap") Map<Product, BigDecimal> orderMap,
            @Arg("store") Store store
                                                                          ) {
        // Expands a chart only when the store's write-off strategy for it is ASSEMBLE.
        return getGoodsList(date, orderMap, store, true);
    }

    @UsesDB
    private static List<GoodRecord> getGoodsList(
            Date date,
            Map<Product, BigDecimal> orderMap,
            @NotNull Store store,
            boolean considerWriteOffStrategy
    ) {
        // Totals the ingredients, then numbers the products from 1 in key order of the total map,
        // making one TransactionsDao query per product for its remainder in the store on that
        // date.
        AmountMap<Product, BigDecimal> totalMap = getIngredientsForProduction(date, orderMap, store, considerWriteOffStrategy);

        ArrayList<GoodRecord> result = new ArrayList<>();
        int number = 1;
        for (Product product : totalMap.getKeys()) {
            BigDecimal remainder = RestoServiceLocator.get(TransactionsDao.class).getTotalAmount(date, store, product);
            GoodRecord record = new GoodRecord(number, product, totalMap.getAmount(product), remainder);
            result.add(record);
            number++;
        }
        return result;
    }

    @UsesDB
    private static AmountMap<Product, BigDecimal> getIngredientsForProduction(
            Date date,
            Map<Product, BigDecimal> orderMap,
            Store store,
            boolean considerWriteOffStrategy
    ) {

        AmountMap<Product, BigDecimal> totalMap = AmountMap.newInstance();
        for (Map.Entry<Product, BigDecimal> entry : orderMap.entrySet()) {
            // The chart valid on the date is expanded into the store's product map, multiplied by
            // the ordered amount. For example, a map holding 0.2 of an ingredient for an order of
            // 3 adds 0.6 of it. Totals from different ordered products are summed per ingredient.
            PreparedAssemblyChart chart = PreparedAssemblyChartTable.getInstance().getByDate(entry.getKey(), date);
            if (chart != null && (!considerWriteOffStrategy || chart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.ASSEMBLE)) {
                totalMap.addAll(chart.getProductsMapFor(store).multiply(entry.getValue()));
            } else {
                // With no chart, or a write-off strategy other than ASSEMBLE when that is checked,
                // the ordered product itself counts as an ingredient with its ordered amount.
                totalMap.add(entry.getKey(), entry.getValue());
            }
        }
        return totalMap;
    }

}
