/*
 * Turns item sale events into write-off documents, one pass per cash session. Order payment events
 * must be registered first through add or addOrders, keyed by order id. onBeforeProcessingStarted
 * can also mark orders whose payment was saved before. process groups the events by session and
 * then by their payment event. For each session it loads that session's existing documents of the
 * types the events' processors produce, runs the inherited event processing over them and stamps
 * the session id on entity documents. The helper built in createDocumentProcessor takes the
 * payment closed latest for each document header and uses it to fill in author info and delivery
 * comments.
 */
package resto.front.processing;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.WithDocumentProcessor;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.OutgoingInvoice;
import resto.back.store.ProductDocumentItem;
import resto.back.store.SalesDocumentItem;
import resto.caller.OperationInfo;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.AuthData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Модуль для списания сессии.
 *
 */
public class SessionWriteoffProcessing extends AbstractDocumentProcessing<ItemSaleEvent>  {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Payment event per order id, used to attach each sale event to its order's payment; a later
     * registration for the same order id replaces the earlier one.
     */
    @NotNull
    private Map<Guid, OrderPaymentEvent> orders = new HashMap<>();

    /**
     * Set only for orders whose payment event was already stored. The value is true when that
     * stored payment was not storned and the incoming one is, and false otherwise. Orders missing
     * from this map are processed in full.
     */
    @NotNull
    private Map<Guid, Boolean> ordersToProcess = new HashMap<>();

    public void add(OrderPaymentEvent paymentEvents) {
        orders.put(paymentEvents.getOrderId(), paymentEvents);
    }

    /**
     * A null element is stored under a null key, so it never matches a real order id.
     */
    public void addOrders(Collection<OrderPaymentEvent> eventList) {
        eventList.stream().forEach(e -> {
            OrderPaymentEvent event = orders.put(e != null ? e.getOrderId() : null, e);
        });
    }

    /**
     * Returns the documents produced across all sessions, gathered in a set so that a document
     * touched by several sessions appears once.
     */
    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> process() {
        if (events.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Guid, Multimap<OrderPaymentEvent, ItemSaleEvent>> salesBySessionMap = new HashMap<>();
        for (ItemSaleEvent saleEvent : events.values()) {
            // Null when no payment was registered for the order; HashMultimap accepts null keys,
            // so such sales are still grouped under a null payment.
            OrderPaymentEvent paymentEvent = orders.get(saleEvent.getOrderId());
            // Skips sales of orders seen before. With flag false, every sale of the order is
            // skipped. With flag true, only sales with dishAmount of zero or more are skipped, so
            // negative (reversal) amounts such as -2 still pass and can undo earlier documents.
            if (ordersToProcess.containsKey(saleEvent.getOrderId()) && (saleEvent.getDishAmount().signum() >= 0 || !ordersToProcess.get(saleEvent.getOrderId()))) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("ItemSaleEvent with id = " + saleEvent.getId() + " is already processed");
                }
                continue;
            }
            Guid sessionId = saleEvent.getSessionId();
            // Each session id gets its own payment-to-sales multimap; a null session id is kept as
            // an ordinary HashMap key.
            if (!salesBySessionMap.containsKey(sessionId)) {
                salesBySessionMap.put(sessionId, HashMultimap.create());
            }
            salesBySessionMap.get(sessionId).put(paymentEvent, saleEvent);
        }
        Set<PartiallyProcessableDocument<?, ?>> result = new HashSet<>();
        for (Map.Entry<Guid, Multimap<OrderPaymentEvent, ItemSaleEvent>> entry : salesBySessionMap.entrySet()) {
            Multimap<OrderPaymentEvent, ItemSaleEvent> salesMultimap = entry.getValue();
            // Collects the distinct document types produced by the processors of this session's
            // sales, dropping events whose type maps to null, so that only documents of those
            // types are loaded.
            Collection<DocumentType> documentTypes = salesMultimap.values().stream().map(WithDocumentProcessor.FUNCTION_PROCESSOR_TYPE).filter(Objects::nonNull).collect(Collectors.toSet());

            Guid sessionId = entry.getKey();
            Collection<PartiallyProcessableDocument<?, ?>> documents = SessionWriteoffHelper.getDocumentsBySessionId(documentTypes, sessionId);

            // The loaded documents are passed in so that processing can change them rather than
            // build duplicates.
            Collection<PartiallyProcessableDocument<?, ?>> resultDocuments = processEvents(salesMultimap.values(), documents);
            result.addAll(resultDocuments);
            for (PartiallyProcessableDocument<?, ?> document : resultDocuments) {
                // сессию проставляем только документам-сущностям (CachedEntity)
                if (document instanceof CachedEntity) {
                    // The session id is set between updating() and update() so the change is
                    // recorded on the entity; documents that are not CachedEntity are returned
                    // without it.
                    document.updating();
                    document.setSessionId(sessionId);
                    document.update();
                }
            }
            // Only a debug check; it changes no data and does nothing unless debug logging is on.
            validateSessionSales(sessionId);
        }
        return result;
    }

    /**
     * Builds documents from all current events, one processor group at a time, without loading
     * stored documents or setting session ids.
     */
    public Collection<PartiallyProcessableDocument<?, ?>> generateUnsavedDocuments() {
        Multimap<DocumentProcessor<?, ?, ?, ?>, ItemSaleEvent> eventsByProcessors = indexByProcessor(events.values());

        Collection<PartiallyProcessableDocument<?, ?>> resultDocuments = Sets.newHashSet();
        for (Map.Entry<DocumentProcessor<?, ?, ?, ?>, Collection<ItemSaleEvent>> entry : eventsByProcessors.asMap().entrySet()) {

            DocumentProcessor<?, ?, ?, ?> key = entry.getKey();
            Collection<ItemSaleEvent> value = entry.getValue();

            Multimap<OrderPaymentEvent, ItemSaleEvent> processorSalesMultimap = HashMultimap.create();
            for (ItemSaleEvent itemSaleEvent : value) {
                processorSalesMultimap.put(orders.get(itemSaleEvent.getOrderId()), itemSaleEvent);
            }
            // The set built so far is handed to each processor group, so later groups receive the
            // documents produced by earlier ones; raw casts bridge the wildcard processor types.
            Collection documents = generateDocuments((Collection) resultDocuments, processorSalesMultimap, (DocumentProcessor) key);
            resultDocuments.addAll(documents);
        }
        return resultDocuments;
    }

    /**
     * Must run before process for a payment to take part in the skip rule there; payments with no
     * stored copy leave ordersToProcess untouched.
     */
    public void onBeforeProcessingStarted(OrderPaymentEvent newEvent) {
        // проверяем, сохранялось ли это событие оплаты ранее
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        OrderPaymentEvent oldEvent = em.get(OrderPaymentEvent.class, newEvent.getId());
        if (oldEvent != null) {
            // True only for the transition from not storned to storned; a repeat of an already
            // storned payment, or of an unchanged one, records false.
            if (! oldEvent.isStorned() && newEvent.isStorned()) {
                // совершаем откат ранее созданных документов
                ordersToProcess.put(newEvent.getOrderId(), true);
            } else {
                ordersToProcess.put(newEvent.getOrderId(), false);
            }
        }
    }

    /**
     * Generates new documents for one processor's sales; any collection passed as documents is
     * handed to the helper unchanged.
     */
    private <TKey extends DocumentHeader, TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>, TItem extends ProductDocumentItem, TProc extends DocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc>> Collection<TDoc> generateDocuments(Collection<TDoc> documents, Multimap<OrderPaymentEvent, ItemSaleEvent> multimap, final TProc processor) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents generation start: " + processor.getDocumentType());
            LOG.debug("Events to process: " + getIdsString(multimap.values()));
        }

        final DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc> salesHelper = createDocumentProcessor(documents, multimap, processor);
        Collection<TDoc> docs = salesHelper.generateDocuments();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents generation end: " + processor.getDocumentType());
        }
        return docs;
    }

    /**
     * Обработать документы
     * @param <TKey> тип ключа документа
     * @param <TDoc> тип документа
     * @param <TItem> тип строки документа
     * @param <TProc> тип процессора
     */
    protected <TKey extends DocumentHeader, TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>, TItem extends ProductDocumentItem, TProc extends DocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc>> Collection<TDoc> processDocuments(Multimap<OrderPaymentEvent, ItemSaleEvent> salesMultimap, Collection<TDoc> documents, TProc processor) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents processing start: " + processor.getDocumentType());
            LOG.debug("Events to process: " + getIdsString(salesMultimap.values()));
        }

        // Differs from generateDocuments only in calling processEvents, which works against the
        // supplied existing documents.
        final DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc> salesHelper = createDocumentProcessor(documents, salesMultimap, processor);
        Collection<TDoc> docs = salesHelper.processEvents();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents processing end: " + processor.getDocumentType());
        }
        return docs;
    }

    /**
     * Called with one processor's events; each sale is keyed by its order's payment, or by null
     * when none was registered, before delegating to processDocuments.
     */
    @Override
    protected Collection doProcessEventSpecificDocuments(DocumentProcessor<?, ItemSaleEvent, ?, ?> processor, Collection documentCollection, Collection<ItemSaleEvent> eventCollection) {
        Multimap<OrderPaymentEvent, ItemSaleEvent> processorSalesMultimap = HashMultimap.create();
        for (ItemSaleEvent itemSaleEvent : eventCollection) {
            processorSalesMultimap.put(orders.get(itemSaleEvent.getOrderId()), itemSaleEvent);
        }
        return processDocuments(processorSalesMultimap, documentCollection, processor);
    }

    /**
     * Compares, for debug output, the session's order totals after discount with the totals of its
     * sales document items, and logs when they differ.
     */
    private void validateSessionSales(Guid sessionId) {
        if (LOG.isDebugEnabled() && sessionId != null) {
            BigDecimal orderResult = BigDecimal.ZERO;
            Collection<OrderPaymentEvent> sessionOrders = RestoServiceLocator.get(OrderPaymentEventsDao.class).getBySessionId(sessionId);

            for (OrderPaymentEvent order : sessionOrders) {
                // Counts only orders that really belong to this session, are not storned and have
                // no write-off payment type.
                if (sessionId.equals(order.getSessionId()) && !order.isStorned() && order.getWriteoffPaymentType() == null) {
                    orderResult = DecimalUtils.guardNulls(orderResult).add(DecimalUtils.guardNulls(order.getOrderSumAfterDiscount()));
                }
            }
            Collection<PartiallyProcessableDocument<?, ?>> filteredDocuments = SessionWriteoffHelper.getDocumentsBySessionId(EnumSet.of(DocumentType.SALES_DOCUMENT), sessionId);
            BigDecimal documentsResult = BigDecimal.ZERO;
            for (PartiallyProcessableDocument<?,?> salesDocument : filteredDocuments) {
                for (ProductDocumentItem documentItem : salesDocument.getItems()) {
                    // The cast relies on the lookup above being limited to SALES_DOCUMENT, whose
                    // items are SalesDocumentItem.
                    SalesDocumentItem salesDocumentItem = (SalesDocumentItem)documentItem;
                    documentsResult = DecimalUtils.guardNulls(documentsResult).add(DecimalUtils.guardNulls(salesDocumentItem.getSumAfterDiscount()));
                }
            }
            if (LOG.isDebugEnabled() && ! DecimalUtils.areEqual(orderResult, documentsResult)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Order sums differ from Sales Documents sums: order sum = " + orderResult + "; documents sum = " + documentsResult);
                }
            }
        }
    }


    /**
     * Before building the helper, finds for each document header the payment event with the latest
     * close time among the sales that map to it.
     */
    private <TKey extends DocumentHeader, TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>, TItem extends ProductDocumentItem, TProc extends DocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc>> DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc> createDocumentProcessor(Collection documents, Multimap<OrderPaymentEvent, ItemSaleEvent> multimap, final TProc processor) {
        final Map<TKey, OrderPaymentEvent> docLastEvent = new HashMap<>();
        for (Map.Entry<OrderPaymentEvent, ItemSaleEvent> entry : multimap.entries()) {
            ItemSaleEvent event = entry.getValue();
            TKey key = processor.getHeader(event);

            OrderPaymentEvent paymentEvent = entry.getKey();
            //событие, с наиболее поздней датой закрытия
            OrderPaymentEvent lastPaymentEvent = docLastEvent.get(key);
            // A payment replaces the stored one when nothing is stored yet. Otherwise it must have
            // a close time, and either the stored one has none or the new one is strictly later.
            // For example, stored 10:00 and new 10:05 replaces; new 10:00 or a null close time
            // keeps the stored one. Ties depend on multimap iteration order.
            if (lastPaymentEvent == null || paymentEvent != null && paymentEvent.getCloseTime() != null && (lastPaymentEvent.getCloseTime() == null || paymentEvent.getCloseTime().after(lastPaymentEvent.getCloseTime()))) {
                docLastEvent.put(key, paymentEvent);
            }
        }
        // The helper gets this group's sales plus the inherited full event map, so it can see
        // every event in the run.
        return new DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc>(documents, multimap.values(), events, processor) {
            @Override
            protected Map<TKey, TDoc> doGenerateDocuments() {
                // Base generation runs first; author and comment data are then applied only to
                // headers that have a recorded payment.
                Map<TKey, TDoc> documentHeaderMap = super.doGenerateDocuments();
                for (Map.Entry<TKey, TDoc> entry : documentHeaderMap.entrySet()) {
                    TDoc document = entry.getValue();
                    TKey header = entry.getKey();
                    OrderPaymentEvent lastOrderEvent = docLastEvent.get(header);
                    if (lastOrderEvent != null) {
                        AuthData authData = lastOrderEvent.getAuth();
                        if (authData != null) {
                            // The payment's user becomes the creator on a new document, or the
                            // modifier on one that already has creation info.
                            if (document.getCreatedInfo() == null) {
                                document.setCreatedInfo(new OperationInfo(null, authData.getUser()));
                            } else {
                                document.setModifiedInfo(new OperationInfo(null, authData.getUser()));
                            }
                        }
                        // Only outgoing invoices for delivery orders get the delivery comment.
                        if (document instanceof OutgoingInvoice && lastOrderEvent.isDelivery()) {
                            processDeliveryInvoice(document, lastOrderEvent);
                        }

                    }
                }
                return documentHeaderMap;
            }

            // Builds the invoice comment from its current text, the delivery note for the order
            // number and, for a storned payment, a cancellation note, joined with ";".
            private void processDeliveryInvoice(TDoc document, OrderPaymentEvent ope) {
                Collection<String> commentParts = new ArrayList<>();
                String additionalComment = LocalizationUtil.getMessage(RestoServerResources.DeliveryNumberInvoiceComment, ope.getOrderNum());
                if (StringUtils.isEmpty(document.getComment())) {
                    commentParts.add(additionalComment);
                } else {
                    commentParts.add(document.getComment());
                    // The delivery note is added only if absent, so running again does not repeat
                    // it; e.g. comment A with note N gives A;N, and A;N stays A;N.
                    if (!document.getComment().contains(additionalComment)) {
                        commentParts.add(additionalComment);
                    }
                }
                if (ope.isStorned()) {
                    commentParts.add(LocalizationUtil.getMessage(RestoServerResources.CancelledDeliveryNumberInvoiceComment, ope.getOrderNum()));
                }

                String newDocumentComment = Joiner.on(";").join(commentParts);
                // Cut to at most 255 characters with abbreviate, which ends the shortened text
                // with an ellipsis.
                document.setComment(StringUtils.abbreviate(newDocumentComment, 255));
            }
        };

    }
}
