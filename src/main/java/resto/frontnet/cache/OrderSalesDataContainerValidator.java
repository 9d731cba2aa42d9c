/*
 * Validates and repairs the order payment events in one batch of cached-entity updates before they
 * are stored, and also offers a static, read-only check of the same group and source rules over
 * every stored event. validate() runs five passes in a fixed order over the same update list, and
 * each pass changes the events in place. The passes make orderIds unique, restore or keep
 * vatInvoiceId, check groupOrder and sourceOrder links, fill a missing compatibility version and
 * flip the sign of VAT sums. Lookups by orderId search three sources: the queued events captured
 * in the constructor, the in-memory OrderPaymentEventsDao, and an optional collection of events
 * already loaded from the DB. If a referenced order is in none of them but may be in the DB, an
 * OrderInClosedPeriodException asks the caller to load it. The database check logs problems and
 * never throws for them.
 */
package resto.frontnet.cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.SalesVersionCompatibility;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.vatinvoice.model.VatInvoice;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateSession;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.front.order.OrderGroupInfo;
import resto.front.order.OrderSourceInfo;
import resto.front.processing.DocumentProcessingState;
import resto.frontnet.OrderSalesDataContainer;
import resto.salesdata.OrderSalesData;
import resto.utils.DateUtils;
import resto.utils.collect.RestoCollectors;
import resto.utils.log4j.RepeatingLogger;
import resto.utils.log4j.RestoLogger;

/**
 * One instance serves one batch: the queued-event snapshot used by every lookup is built once from
 * update in the constructor.
 */
public class OrderSalesDataContainerValidator {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Raw batch entries. The passes act only on OrderSalesDataContainer, OrderPaymentEvent and
     * ItemSaleEvent entries and return early for anything else.
     */
    @NotNull
    private final List<? extends CachedEntity> update;
    /**
     * Payment events of the batch, one per orderId, taken from containers and from plain
     * OrderPaymentEvent entries. These are the same objects the passes mutate, so edits made by
     * one pass are visible to later lookups.
     */
    @NotNull
    private final List<OrderPaymentEvent> ordersInQueue;
    /**
     * Used only by validateUniqueOrderId, which tells its session write-off part about each
     * container's event before processing starts.
     */
    @NotNull
    private final DocumentProcessingState processingState;

    /**
     * When present, receives each DuplicateOrderIdException so it can be reported beyond the log.
     * The batch still goes on under the new orderId.
     */
    @Nullable
    private final FrontRequestExceptionContext exceptionContext;
    /**
     * Events already fetched from the DB for this batch. Null means nothing was fetched; only then
     * may OrdersInClosedPeriodChecker throw to ask for a load.
     */
    @Nullable
    private final Collection<OrderPaymentEvent> ordersLoadedFromDb;

    public OrderSalesDataContainerValidator(
            @NotNull List<? extends CachedEntity> update,
            @NotNull DocumentProcessingState processingState,
            @Nullable FrontRequestExceptionContext exceptionContext,
            @Nullable Collection<OrderPaymentEvent> ordersLoadedFromDb) {
        this.update = update;
        this.processingState = processingState;

        this.exceptionContext = exceptionContext;
        this.ordersLoadedFromDb = ordersLoadedFromDb;

        // A container contributes its sales data's payment event, and a plain event contributes
        // itself. Duplicates by orderId are collapsed by the unique collector with an orderId
        // comparator. For example, [container(order 1), event(order 2), item sale] yields the two
        // events for orders 1 and 2.
        this.ordersInQueue = update.stream()
                .filter(item -> item instanceof OrderSalesDataContainer ||
                                item instanceof OrderPaymentEvent)
                .map(e -> e instanceof OrderSalesDataContainer
                        ? ((OrderSalesDataContainer)e).getOrderSalesData().getPaymentEvent()
                        : (OrderPaymentEvent)e)
                .collect(RestoCollectors.toCollectionOfUnique(ArrayList::new,
                        Comparator.comparing(OrderPaymentEvent::getOrderId), false));
    }

    /**
     * Основной метод валидации ордеров.
     *
     * Вызов должен быть <b>внутри</b> контекста RestoExecutor.
     */
    public void validate() {
        // Runs first. A conflicting order gets a fresh Guid here, so when fixVatInvoiceId later
        // looks up a stored event by that new orderId it finds none and cannot take a vatInvoiceId
        // from the other order.
        validateUniqueOrderId();
        fixVatInvoiceId();
        // May throw OrderInClosedPeriodException or RestoException. In that case
        // setVersionCompatibility and correctNdsSumAndNdsSumFiscalSign do not run for this batch.
        validateGroupSourceOrder();
        // Works on entries by type alone, so its place after the group checks only matters in that
        // a throw above skips it.
        setVersionCompatibility();
        correctNdsSumAndNdsSumFiscalSign();
    }

    /**
     * Валидация id заказа уникальность.
     *
     * Вызов должен быть <b>внутри</b> контекста RestoExecutor.
     */
    private void validateUniqueOrderId() {
        // Each private pass repeats this context check, so calling one on its own keeps the
        // RestoExecutor precondition.
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        FrontUpdateService.forEachInBatch(update, "validateUniqueOrderId", u -> {
            // Only full sales data are checked here; bare OrderPaymentEvent entries have no items
            // or payments to renumber.
            if (!(u instanceof OrderSalesDataContainer)) {
                return;
            }
            OrderSalesData orderSalesData = ((OrderSalesDataContainer) u).getOrderSalesData();

            OrderPaymentEvent newEvent = orderSalesData.getPaymentEvent();
            // The in-memory DAO supplies the event currently registered under this orderId, if
            // any.
            OrderPaymentEvent otherEvent = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderId(newEvent.getOrderId());
            // A conflict means another event id owns the same orderId. The same event sent again
            // (equal ids) is not a duplicate and keeps its orderId.
            if (otherEvent != null && !newEvent.getId().equals(otherEvent.getId())) {
                // При дублировании orderId генерируем новый orderId для конфликтующего ордера,
                // логируем ошибку и дальше работаем с ордером под новым orderId.
                Guid newOrderId = Guid.next();

                // The exception is built and logged but not thrown; it only carries the old and
                // new ids and both events for reporting.
                DuplicateOrderIdException e = new DuplicateOrderIdException(newEvent, otherEvent, newOrderId);
                LOG.error.messageOnly(e);
                if (exceptionContext != null) {
                    exceptionContext.addException(e);
                }

                // The payment event, every item sale and every payment transaction get the new id
                // together. Otherwise items and payments would stay attached to the other order's
                // orderId.
                orderSalesData.getPaymentEvent().setOrderId(newOrderId);
                for (ItemSaleEvent itemSaleEvent : orderSalesData.getItems()) {
                    itemSaleEvent.setOrderId(newOrderId);
                }
                for (OrderPaymentTransaction orderPaymentTransaction : orderSalesData.getPayments()) {
                    orderPaymentTransaction.setOrderId(newOrderId);
                }
            }

            // Called for every container, conflicting or not, and after any reassignment, so the
            // write-off state sees the final orderId.
            processingState.sessionWriteoff().onBeforeProcessingStarted(newEvent);
        });
    }

    /**
     * Валидация vatInvoiceId.
     *
     * Вызов должен быть <b>внутри</b> контекста RestoExecutor.
     */
    private void fixVatInvoiceId() {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        FrontUpdateService.forEachInBatch(update, "fixVatInvoiceId", u -> {
            if (!(u instanceof OrderSalesDataContainer)) {
                return;
            }

            OrderPaymentEvent newEvent = ((OrderSalesDataContainer) u).getOrderSalesData().getPaymentEvent();
            // Looks up the stored event for this orderId. For an order renamed in
            // validateUniqueOrderId this is normally null and nothing changes.
            OrderPaymentEvent oldEvent = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderId(newEvent.getOrderId());

            if (oldEvent != null) {
                Guid newVatInvoiceId = newEvent.getVatInvoiceId();
                Guid oldVatInvoiceId = oldEvent.getVatInvoiceId();
                // The invoice is fetched only when the stored event has an id, so a null here
                // means either no stored id or a stored id with no VatInvoice entity behind it.
                VatInvoice vatInvoice = oldVatInvoiceId != null ? RestoServiceLocator.get(EntityManager.class)
                        .get(VatInvoice.class, oldVatInvoiceId) : null;

                // Outcomes by case. Incoming null, stored X, invoice X exists: X is restored.
                // Incoming null, stored X, invoice missing: stays null, logged. Incoming Y, stored
                // X: Y kept, warning. Incoming Y, stored null or equal to Y: nothing logged.
                if (newVatInvoiceId == null && vatInvoice != null) {
                    // Пришедший vatInvoiceId пуст, а сохранённый ссылается на существующий счёт-фактуру.
                    // Восстанавливаем сохранённый vatInvoiceId.

                    newEvent.setVatInvoiceId(oldVatInvoiceId);
                    // The third argument is read after setVatInvoiceId, so it shows the restored
                    // id, while the second shows the null that arrived.
                    LOG.info.format("OrderPaymentEvent.vatInvoiceId is restored. Event: %s, received vatInvoiceId: %s, restored vatInvoiceId: %s",
                            newEvent, newVatInvoiceId, newEvent.getVatInvoiceId());
                } else if (newVatInvoiceId == null && oldVatInvoiceId != null && vatInvoice == null) {
                    // Сохранённый vatInvoiceId ссылается на отсутствующий счёт-фактуру.
                    // Оставляем пустой vatInvoiceId.

                    LOG.info.format("OrderPaymentEvent.vatInvoiceId is cleaned. Event: %s, old vatInvoiceId: %s, new vatInvoiceId: %s",
                            newEvent, oldVatInvoiceId, newEvent.getVatInvoiceId());
                } else if (newVatInvoiceId != null && oldVatInvoiceId != null
                        && !newVatInvoiceId.equals(oldVatInvoiceId)) {
                    // Пришедший vatInvoiceId отличается от сохранённого.
                    // Оставляем пришедший и логируем предупреждение.

                    LOG.warn.format("OrderPaymentEvent.vatInvoiceId is replaced. Event: %s, old vatInvoiceId: %s, new vatInvoiceId: %s",
                            newEvent, oldVatInvoiceId, newEvent.getVatInvoiceId());
                }
            }
        });
    }

    /**
     * Валидация groupOrder / sourceOrder.
     *
     * Вызов должен быть <b>внутри</b> контекста RestoExecutor.
     */
    private void validateGroupSourceOrder() throws OrderInClosedPeriodException {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // NONE skips every group and source check, including the closed-period probe below.
        if (GroupOrderIdValidationSeverity.NONE == properties.getGroupOrderIdValidationSeverity()) {
            return;
        }

        // Runs before any event is touched. If it throws, the batch is unchanged by this pass, and
        // the caller can retry once the referenced orders are supplied through ordersLoadedFromDb.
        new OrdersInClosedPeriodChecker().throwExceptionIfRequired(properties);

        FrontUpdateService.forEachInBatch(update, "validateGroupSourceOrder", u -> {
            // ItemSaleEvent and other entries carry no group links and are skipped.
            if (!(u instanceof OrderSalesDataContainer) && !(u instanceof OrderPaymentEvent)) {
                return;
            }

            OrderPaymentEvent event = u instanceof OrderSalesDataContainer
                    ? ((OrderSalesDataContainer)u).getOrderSalesData().getPaymentEvent()
                    : (OrderPaymentEvent)u;

            // Отсутствие groupOrder допускается только в режиме SOFT
            if (event.getGroupOrder() == null) {
                // With STRICT, an event outside any group aborts the whole pass.
                if (GroupOrderIdValidationSeverity.STRICT == properties.getGroupOrderIdValidationSeverity()) {
                    throw RestoException.format("BUG: OrderPaymentEvent does not belong to any group: %s", event);
                }
                // With SOFT, an event with no group is accepted. A sourceOrder without a group is
                // treated as inconsistent and cleared, and further checks for this event are
                // skipped.
                if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()) {
                    if (event.getSourceOrder() == null) {
                        LOG.warn.format("OrderPaymentEvent does not belong to any group: %s",
                                event);
                    }
                    else {
                        LOG.warn.format("OrderPaymentEvent does not belong to any group, but sourceOrder is not null. "
                                + "Clearing sourceOrder. Event: %s, sourceOrder: %s",
                                event, event.getSourceOrder());
                        event.setSourceOrder(null);
                    }
                    return;
                }
            }

            // A present but incomplete groupOrder aborts regardless of severity, since later steps
            // need both the id and the number.
            if (event.getGroupOrder().getOrderId() == null || event.getGroupOrder().getOrderNum() == null) {
                throw RestoException.format("BUG: OrderPaymentEvent has invalid groupOrder field. Event: %s, groupOrder: %s",
                        event, event.getGroupOrder());
            }

            Guid groupOrderId = event.getGroupOrder().getOrderId();

            // Members come from DB-loaded events, the in-memory DAO and the queue, keyed by
            // orderId.
            Map<Guid, OrderPaymentEvent> groupedEventsByOrderId = getGroupedEvents(groupOrderId);
            Set<Guid> orderIdsInGroup = groupedEventsByOrderId.values().stream()
                    .map(OrderPaymentEvent::getOrderId)
                    .collect(Collectors.toSet());
            // The group head is the member whose own orderId equals groupOrderId. It is the
            // reference for groupOrder.orderNum.
            OrderPaymentEvent groupedEvent = groupedEventsByOrderId.get(groupOrderId);

            // The head is not a member of its own group. If it exists elsewhere, its groupOrder is
            // null or points to a different group.
            if (groupedEvent == null) {
                OrderPaymentEvent irregularGroupedEvent = getEventByOrderId(groupOrderId);
                if (irregularGroupedEvent != null) {
                    // Only SOFT tolerates a head with no group: this event's links are dropped. A
                    // head in another group, or any head problem under STRICT, aborts.
                    if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()
                            && irregularGroupedEvent.getGroupOrder() == null) {
                        LOG.warn.format("OrderPaymentEvent refers to another order via groupOrder. "
                                + "But that order does not belong to any group. "
                                + "Clearing sourceOrder and groupOrder fields. "
                                + "groupOrder: %s, sourceOrder: %s, event: %s, grouped event: %s",
                                event.getGroupOrder(), event.getSourceOrder(), event, irregularGroupedEvent);
                        event.setGroupOrder(null);
                        event.setSourceOrder(null);
                        return;
                    }
                    else {
                        throw RestoException.format("OrderPaymentEvent refers to another order via groupOrder. "
                                + "But grouped order belongs to another group or does not belong to any group. "
                                + "groupOrder: %s, event: %s, grouped event: %s, groupOrder of grouped event: %s",
                                event.getGroupOrder(), event, irregularGroupedEvent, irregularGroupedEvent.getGroupOrder());
                    }
                }
                // Not found anywhere: the head may live in a period not loaded, so the pass only
                // logs and goes on with groupedEvent null.
                LOG.info.format("Grouped OrderPaymentEvent not found for event: %s, groupOrder: %s, orderIds in group: %s",
                        event, event.getGroupOrder(), orderIdsInGroup);
            }

            // orderNum = -1 считается недопустимым номером
            if (event.getGroupOrder().getOrderNum() == -1) {
                // STRICT rejects the -1 marker outright.
                if (GroupOrderIdValidationSeverity.STRICT == properties.getGroupOrderIdValidationSeverity()) {
                    throw RestoException.format("OrderPaymentEvent.groupOrder.orderNum has illegal number. "
                            + "Event: %s, groupOrder: %s, sourceOrder: %s",
                            event, event.getGroupOrder(), event.getSourceOrder());
                }
                // SOFT rebuilds groupOrder from the head's orderId and orderNum. If the head is
                // unknown, both links are cleared instead, because the number cannot be restored.
                if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()) {
                    LOG.warn.format("OrderPaymentEvent.groupOrder.orderNum has illegal number. Trying to restore it. "
                            + "Event: %s, groupOrder: %s, sourceOrder: %s",
                            event, event.getGroupOrder(), event.getSourceOrder());
                    if (groupedEvent == null) {
                        LOG.warn.format("Grouped event not found, cannot restore groupOrder.orderNum. "
                                + "Clearing sourceOrder and groupOrder fields.");
                        event.setGroupOrder(null);
                        event.setSourceOrder(null);
                        return;
                    }
                    event.setGroupOrder(new OrderGroupInfo(groupedEvent.getOrderId(), groupedEvent.getOrderNum()));
                    LOG.warn.format("OrderPaymentEvent after groupOrder.orderNum field restored. "
                            + "Event: %s, groupOrder: %s, sourceOrder: %s",
                            event, event.getGroupOrder(), event.getSourceOrder());
                }
            }
            else if (groupedEvent != null && groupedEvent.getOrderNum() != event.getGroupOrder().getOrderNum()) {
                throw RestoException.format("BUG: OrderPaymentEvent.groupOrder.orderNum is not equal to orderNum "
                        + "of the grouped event. "
                        + "groupOrder: %s, event: %s, grouped event: %s, orderNum of grouped event: %s",
                        event.getGroupOrder(), event, groupedEvent, groupedEvent.getOrderNum());
            }

            // Поле sourceOrder опционально
            if (event.getSourceOrder() != null) {
                // An incomplete sourceOrder aborts regardless of severity, like groupOrder above.
                if (event.getSourceOrder().getOrderId() == null || event.getSourceOrder().getOrderNum() == null) {
                    throw RestoException.format("BUG: OrderPaymentEvent has invalid sourceOrder field. "
                            + "Event: %s, sourceOrder: %s",
                            event, event.getSourceOrder());
                }

                Guid sourceOrderId = event.getSourceOrder().getOrderId();
                // The source is looked up only among this group's members, so a source in another
                // group counts as not found here.
                OrderPaymentEvent sourceEvent = groupedEventsByOrderId.get(sourceOrderId);

                if (sourceEvent == null) {
                    // A source that exists but outside this group is cleared under SOFT only if it
                    // has no group; otherwise the pass throws.
                    OrderPaymentEvent irregularSourceEvent = getEventByOrderId(sourceOrderId);
                    if (irregularSourceEvent != null) {
                        if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()
                                && irregularSourceEvent.getGroupOrder() == null) {
                            LOG.warn.format("OrderPaymentEvent refers to another order via sourceOrder. "
                                    + "But source order does not belong to any group. "
                                    + "Clearing sourceOrder and groupOrder. "
                                    + "groupOrder: %s, sourceOrder: %s, event: %s, source event: %s",
                                    event.getGroupOrder(), event.getSourceOrder(), event, irregularSourceEvent);
                            event.setGroupOrder(null);
                            event.setSourceOrder(null);
                            return;
                        }
                        else {
                            throw RestoException.format("OrderPaymentEvent refers to another order via sourceOrder. "
                                    + "But source order belongs to another group or does not belong to any group. "
                                    + "groupOrder: %s, sourceOrder: %s, event: %s, source event: %s, groupOrder of source event: %s",
                                    event.getGroupOrder(), event.getSourceOrder(), event,
                                    irregularSourceEvent, irregularSourceEvent.getGroupOrder());
                        }
                    }
                    // Not found anywhere: logged, and the chain walk below stops at this missing
                    // parent.
                    LOG.info.format("Source OrderPaymentEvent not found. Event: %s, groupOrder: %s, sourceOrder: %s, orderIds in group: %s",
                            event, event.getGroupOrder(), event.getSourceOrder(), orderIdsInGroup);
                }

                // orderNum = -1 считается недопустимым номером
                if (event.getSourceOrder().getOrderNum() == -1) {
                    if (GroupOrderIdValidationSeverity.STRICT == properties.getGroupOrderIdValidationSeverity()) {
                        throw RestoException.format("OrderPaymentEvent.sourceOrder.orderNum has illegal number. "
                                + "Event: %s, groupOrder: %s, sourceOrder: %s",
                                event, event.getGroupOrder(), event.getSourceOrder());
                    }
                    // SOFT restores sourceOrder from the source event found in the group, or
                    // clears both links when that source is unknown. This mirrors the groupOrder
                    // handling.
                    if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()) {
                        LOG.warn.format("OrderPaymentEvent.sourceOrder.orderNum has illegal number. Trying to restore it. "
                                + "Event: %s, groupOrder: %s, sourceOrder: %s",
                                event, event.getGroupOrder(), event.getSourceOrder());
                        if (sourceEvent == null) {
                            LOG.warn.format("Source event not found, cannot restore sourceOrder.orderNum. "
                                    + "Clearing sourceOrder and groupOrder fields.");
                            event.setGroupOrder(null);
                            event.setSourceOrder(null);
                            return;
                        }
                        event.setSourceOrder(new OrderSourceInfo(sourceEvent.getOrderId(), sourceEvent.getOrderNum()));
                        LOG.warn.format("OrderPaymentEvent after sourceOrder.orderNum field restored. "
                                + "Event: %s, groupOrder: %s, sourceOrder: %s",
                                event, event.getGroupOrder(), event.getSourceOrder());
                    }
                }
                else if (sourceEvent != null && sourceEvent.getOrderNum() != event.getSourceOrder().getOrderNum()) {
                    throw RestoException.format("BUG: OrderPaymentEvent.sourceOrder.orderNum is not equal to orderNum "
                            + "of the source order. "
                            + "sourceOrder: %s, event: %s, source event: %s, orderNum of source event: %s",
                            event.getSourceOrder(), event, sourceEvent, sourceEvent.getOrderNum());
                }

                // Walks from this event up through sourceOrder links across queue, memory and DB.
                // Each step adds a new orderId, so the loop ends at a missing parent or throws on
                // a revisit. Example: A→B→A: the set is {A}, then B is added, then adding A fails
                // and the pass throws.
                Set<Guid> descendants = new LinkedHashSet<>();
                descendants.add(event.getOrderId());

                for (OrderPaymentEvent child = event; child.getSourceOrder() != null && child.getSourceOrder().getOrderId() != null;) {
                    Guid childSourceOrderId = child.getSourceOrder().getOrderId();
                    OrderPaymentEvent parent = getEventByOrderId(childSourceOrderId);

                    if (parent == null) {
                        break;
                    }

                    if (!descendants.add(parent.getOrderId())) {
                        throw RestoException.format("BUG: OrderPaymentEvents has circular dependencies on the sourceOrder field. "
                                + "groupOrderId: %s, orderIds with circular dependencies: %s",
                                child.getGroupOrder() == null ? null : child.getGroupOrder().getOrderId(), descendants);
                    }

                    child = parent;
                }
            }
        });
    }

    @NotNull
    private Map<Guid, OrderPaymentEvent> getGroupedEvents(@NotNull Guid groupOrderId) {
        // Members already loaded from the DB whose groupOrder points to this group. Events without
        // a complete groupOrder are filtered out first so the id comparison is well-defined.
        Collection<OrderPaymentEvent> groupedEventsInDb = ordersLoadedFromDb == null
                ? Collections.emptyList()
                : ordersLoadedFromDb.stream()
                    .filter(ope -> ope.getGroupOrder() != null && ope.getGroupOrder().getOrderId() != null)
                    .filter(ope -> Objects.equals(ope.getGroupOrder().getOrderId(), groupOrderId))
                    .collect(Collectors.toList());
        Collection<OrderPaymentEvent> groupedEventsInMemory = RestoServiceLocator.get(OrderPaymentEventsDao.class)
                .getByGroupOrderId(groupOrderId);
        Collection<OrderPaymentEvent> groupedEventsInQueue = ordersInQueue.stream()
                .filter(ope -> ope.getGroupOrder() != null && ope.getGroupOrder().getOrderId() != null)
                .filter(ope -> Objects.equals(ope.getGroupOrder().getOrderId(), groupOrderId))
                .collect(Collectors.toList());

        // Sized for the worst case of no overlap between the three sources.
        int totalOrders = groupedEventsInDb.size() + groupedEventsInMemory.size() + groupedEventsInQueue.size();
        List<OrderPaymentEvent> events = new ArrayList<>(totalOrders);
        // Order of addition is DB, then memory, then queue. Which copy of a repeated orderId
        // survives is decided by the unique collector below.
        events.addAll(groupedEventsInDb);
        events.addAll(groupedEventsInMemory);
        events.addAll(groupedEventsInQueue);

        // Убираем дубликаты по orderId перед построением отображения orderId -> событие
        return events.stream()
                .collect(RestoCollectors.toCollectionOfUnique(ArrayList::new,
                        Comparator.comparing(OrderPaymentEvent::getOrderId), false))
                .stream()
                .collect(Collectors.toMap(OrderPaymentEvent::getOrderId, ope -> ope));
    }

    @Nullable
    private OrderPaymentEvent getEventByOrderId(@NotNull Guid orderId) {
        // Priority is queue, then in-memory DAO, then DB-loaded events, so the batch's newest
        // state of an order wins over stored copies.
        List<OrderPaymentEvent> eventsInQueue = ordersInQueue.stream()
                .filter(ope -> Objects.equals(ope.getOrderId(), orderId))
                .collect(Collectors.toList());
        if (!eventsInQueue.isEmpty()) {
            // Если в очереди несколько ордеров с одним orderId, использование последнего равносильно
            // тому, как если бы разные ордеры накатывались по очереди.
            return eventsInQueue.get(eventsInQueue.size() - 1);
        }
        OrderPaymentEvent eventInMemory = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderId(orderId);
        if (eventInMemory != null) {
            return eventInMemory;
        }
        List<OrderPaymentEvent> eventsInDb = ordersLoadedFromDb == null
                ? Collections.emptyList()
                : ordersLoadedFromDb.stream()
                .filter(ope -> Objects.equals(ope.getOrderId(), orderId))
                .collect(Collectors.toList());
        if (!eventsInDb.isEmpty()) {
            // As with the queue, the last matching DB event is used when several share the
            // orderId.
            return eventsInDb.get(eventsInDb.size() - 1);
        }
        return null;
    }

    /**
     * Проверка groupOrder / sourceOrder для всех ордеров в БД.
     */
    public static void validateGroupSourceOrderInDb() {
        LOG.info.format("Validating groupOrderId and sourceOrderId in OrderPaymentEvents");

        // Both queries run on one read-only JDBC connection taken from the Hibernate session.
        HibernateSession.execReadonly(() -> {
            Connection connection = HibernateSession.getJDBCConnection();

            // Maps one row to a slice. Group and source numbers are read as nullable Integers so
            // NULL stays distinguishable from 0. groupedEvent is 1 only for rows fetched as group
            // heads.
            OpeGroupSourceInfoSliceCreator opeSliceCreator = rs -> new OpeGroupSourceInfoSlice(
                    DBUtil.getGuid(rs, "id", connection),
                    rs.getDate("date"),
                    DBUtil.getGuid(rs, "order", connection),
                    rs.getInt("orderNum"),
                    DBUtil.getGuid(rs, "groupOrderId", connection),
                    DBUtil.getInteger(rs,"groupOrderNum"),
                    DBUtil.getGuid(rs, "sourceOrderId", connection),
                    DBUtil.getInteger(rs,"sourceOrderNum"),
                    rs.getInt("groupedEvent") == 1);

            // Сначала загружаем все заказы, на которые ссылаются через sourceOrderId
            LOG.info.format("STEP 1: Selecting source orders...");

            // Loaded once for the whole database, not per month, so source chains that cross month
            // boundaries can still be followed in step 2.
            Map<Guid, OpeGroupSourceInfoSlice> sourceEventsByOrderId = new HashMap<>();
            // Picks every event whose order is named as sourceOrderId by any event; the map is
            // keyed by that order id.
            new QueryBuilder("WITH Descendant AS (                                            \n"
                    + "SELECT DISTINCT sourceOrderId                                   \n"
                    + "  FROM OrderPaymentEvent                                        \n"
                    + " WHERE sourceOrderId IS NOT NULL                                \n"
                    + ")                                                               \n"
                    + "SELECT id                                                       \n"
                    + "     , date                                                     \n"
                    + "     , \"order\"                                                \n"
                    + "     , orderNum                                                 \n"
                    + "     , groupOrderId                                             \n"
                    + "     , groupOrderNum                                            \n"
                    + "     , sourceOrderId                                            \n"
                    + "     , sourceOrderNum                                           \n"
                    + "     , 0 AS groupedEvent                                        \n"
                    + "  FROM OrderPaymentEvent                                        \n"
                    + " WHERE \"order\" IN (SELECT sourceOrderId FROM Descendant)      \n"
                    + ";                                                               \n")
                .executeQuery(connection, rs -> {
                    while (rs.next()) {
                        OpeGroupSourceInfoSlice event = opeSliceCreator.create(rs);
                        sourceEventsByOrderId.put(event.getOrderId(), event);
                    }
                });


            // Shared by all month batches. An event seen earlier, for example as a head fetched
            // with an earlier month, is not checked twice.
            Set<Guid> checkedOrders = new HashSet<>();
            // Records events whose source was already reported missing, so the same error is
            // logged once even when reached from several chains.
            Set<Guid> orderIdsWithMissingParents = new HashSet<>();
            // Keeps each reported cycle's id set, so an identical set is logged once.
            Set<Set<Guid>> eventsWithCircularDependencies = new HashSet<>();
            // Limit handed to each month's RepeatingLogger, bounding repeated error output per
            // period.
            int logLimit = RestoServiceLocator.get(RestoCoreProperties.class)
                    .getDbValidationGroupSourceOrderOnStartupMaxRepeatedLogs();

            LOG.info.format("STEP 2: Checking orders...");
            // The table is processed one month at a time on the date column. The callback gets
            // that month's bounds as [dateFromInclusive, dateToExclusive).
            new QuerySplitterByMonths("OrderPaymentEvent", "date", shouldCommitEachBatch -> false).splitAndProcess(connection,
                    (PeriodBatchProcessor) (dateFromInclusive, dateToExclusive) -> {
                        List<OpeGroupSourceInfoSlice> eventsToCheck = new ArrayList<>();

                        Map<Guid, OpeGroupSourceInfoSlice> groupedEventsByOrderId = new HashMap<>();
                        // Checked rows are this month's events, minus well-formed single-order
                        // groups and events with all four link fields NULL. Their group heads are
                        // appended with the flag 1 whatever their date. Example: a March event
                        // whose head is dated in February brings the February head into the March
                        // batch.
                        new QueryBuilder("WITH CheckedEvent AS (                                          \n"
                                + "SELECT id                                                       \n"
                                + "     , date                                                     \n"
                                + "     , \"order\"                                                \n"
                                + "     , orderNum                                                 \n"
                                + "     , groupOrderId                                             \n"
                                + "     , groupOrderNum                                            \n"
                                + "     , sourceOrderId                                            \n"
                                + "     , sourceOrderNum                                           \n"
                                + "     , 0 AS groupedEvent                                        \n"
                                + "  FROM OrderPaymentEvent                                        \n"
                                + " WHERE ? <= date AND date < ?                                   \n"
                                + "-- Исключаем правильные группы, состоящие из одного заказа      \n"
                                + "   AND NOT (    groupOrderId   IS NOT NULL                      \n"
                                + "            AND groupOrderId   = \"order\"                      \n"
                                + "            AND groupOrderNum  IS NOT NULL                      \n"
                                + "            AND groupOrderNum  = orderNum                       \n"
                                + "            AND sourceOrderId  IS NULL                          \n"
                                + "            AND sourceOrderNum IS NULL)                         \n"
                                + "-- Исключаем старые заказы, сформированные до RMS-54133         \n"
                                + "   AND NOT (    groupOrderId   IS NULL                          \n"
                                + "            AND groupOrderNum  IS NULL                          \n"
                                + "            AND sourceOrderId  IS NULL                          \n"
                                + "            AND sourceOrderNum IS NULL)                         \n"
                                + ")                                                               \n"
                                + "SELECT *                                                        \n"
                                + "  FROM CheckedEvent                                             \n"
                                + " UNION ALL                                                      \n"
                                + "-- Групповые заказы (тоже проверяем)                            \n"
                                + "SELECT id                                                       \n"
                                + "     , date                                                     \n"
                                + "     , \"order\"                                                \n"
                                + "     , orderNum                                                 \n"
                                + "     , groupOrderId                                             \n"
                                + "     , groupOrderNum                                            \n"
                                + "     , sourceOrderId                                            \n"
                                + "     , sourceOrderNum                                           \n"
                                + "     , 1 AS groupedEvent                                        \n"
                                + "  FROM OrderPaymentEvent                                        \n"
                                + " WHERE \"order\" IN                                             \n"
                                + "      (SELECT DISTINCT groupOrderId FROM CheckedEvent)          \n"
                                + " ORDER BY date                                                  \n"
                                + ";                                                               \n",
                                dateFromInclusive, dateToExclusive)
                            .executeQuery(connection, rs -> {
                                // Every row is checked, and head rows are also indexed by their
                                // own orderId for lookup by groupOrderId.
                                while (rs.next()) {
                                    OpeGroupSourceInfoSlice event = opeSliceCreator.create(rs);
                                    eventsToCheck.add(event);
                                    if (event.isGroupedEvent()) {
                                        groupedEventsByOrderId.put(event.getOrderId(), event);
                                    }
                                }
                            });

                        // The period string labels both the RepeatingLogger and the final count
                        // line.
                        String repeatingKey = String.format("%s..%s", dateFromInclusive, dateToExclusive);
                        int checkedOrdersInPeriod = 0;
                        try (RepeatingLogger rl = new RepeatingLogger(logLimit, repeatingKey)) {
                            for (OpeGroupSourceInfoSlice event : eventsToCheck) {
                                // Set.add returns false for an orderId already seen, including the
                                // second row of an event that is both checked and a head in this
                                // month.
                                if (!checkedOrders.add(event.getOrderId())) {
                                    // Ордер уже был проверен ранее
                                    continue;
                                }
                                checkedOrdersInPeriod++;

                                // With no group, no head or number checks apply, so the event is
                                // skipped after one error.
                                if (event.getGroupOrderId() == null) {
                                    LOG.error.format(rl, "OrderPaymentEvent does not belong to any group: %s", event);
                                    continue;
                                }

                                OpeGroupSourceInfoSlice groupedEvent = groupedEventsByOrderId.get(event.getGroupOrderId());

                                if (groupedEvent == null) {
                                    // A head row whose groupOrderId has no fetched head is not
                                    // reported as missing a head; that is reported only for
                                    // ordinary members.
                                    if (!event.isGroupedEvent()) {
                                        LOG.error.format(rl, "Grouped OrderPaymentEvent not found for event: %s", event);
                                    }
                                }
                                else if (groupedEvent.getGroupOrderId() == null) {
                                    LOG.error.format(rl, "Grouped OrderPaymentEvent does not belong to any group. Referring event: %s, grouped event: %s",
                                            event, groupedEvent);
                                }
                                else if (!groupedEvent.getGroupOrderId().equals(groupedEvent.getOrderId())) {
                                    LOG.error.format(rl, "Grouped OrderPaymentEvent belongs to another group. Referring event: %s, grouped event: %s",
                                            event, groupedEvent);
                                }

                                // Checks run from most to least basic, and only the first failing
                                // one is logged. Negative values include the -1 marker.
                                if (event.getGroupOrderNum() == null) {
                                    LOG.error.format(rl, "groupOrderNum is NULL in %s, grouped event: %s",
                                            event, groupedEvent);
                                }
                                else if (event.getGroupOrderNum() < 0) {
                                    LOG.error.format(rl, "groupOrderNum is negative in %s, grouped event: %s",
                                            event, groupedEvent);
                                }
                                else if (event.isGroupedEvent() && !event.getGroupOrderNum().equals(event.getOrderNum())) {
                                    LOG.error.format(rl, "groupOrderNum in the grouped event is not equal to orderNum. Grouped event: %s", event);
                                }
                                else if (groupedEvent != null && !event.getGroupOrderNum().equals(groupedEvent.getOrderNum())) {
                                    LOG.error.format(rl, "groupOrderNum is not equal to orderNum of the grouped event. Referring event: %s, grouped event: %s",
                                            event, groupedEvent);
                                }

                                // This check runs even without a sourceOrderId; a lone number is
                                // inconsistent.
                                if (event.getSourceOrderNum() != null && event.getSourceOrderId() == null) {
                                    LOG.error.format(rl, "OrderPaymentEvent does not have source order, but sourceOrderNum is not NULL: %s", event);
                                }

                                if (event.getSourceOrderId() != null) {
                                    // Sources come from the step 1 map, so one stored anywhere in
                                    // the database is found regardless of month.
                                    OpeGroupSourceInfoSlice sourceEvent = sourceEventsByOrderId.get(event.getSourceOrderId());
                                    if (sourceEvent == null) {
                                        if (orderIdsWithMissingParents.add(event.getOrderId())) {
                                            LOG.error.format(rl, "Source OrderPaymentEvent not found for event: %s", event);
                                        }
                                    }
                                    else if (sourceEvent.getGroupOrderId() == null) {
                                        LOG.error.format(rl, "Source OrderPaymentEvent does not belong to any group. Child event: %s, source event: %s",
                                                event, sourceEvent);
                                    }
                                    else if (!sourceEvent.getGroupOrderId().equals(event.getGroupOrderId())) {
                                        LOG.error.format(rl, "Source OrderPaymentEvent belongs to another group. Child event: %s, source event: %s",
                                                event, sourceEvent);
                                    }

                                    if (event.getSourceOrderNum() == null) {
                                        LOG.error.format(rl, "OrderPaymentEvent has source order, but sourceOrderNum is NULL in %s, source event: %s",
                                                event, sourceEvent);
                                    }
                                    else if (event.getSourceOrderNum() < 0) { // -1 недопустимо для заказа-источника
                                        LOG.error.format(rl, "sourceOrderNum is negative in %s, source event: %s",
                                                event, sourceEvent);
                                    }
                                    else if (sourceEvent != null && !event.getSourceOrderNum().equals(sourceEvent.getOrderNum())) {
                                        LOG.error.format(rl, "sourceOrderNum is not equal to orderNum of the source event. Child event: %s, source event: %s",
                                                event, sourceEvent);
                                    }

                                    // Same chain walk as validateGroupSourceOrder but over the
                                    // step 1 map. A missing parent or a cycle is logged once and
                                    // ends the walk instead of throwing.
                                    Set<Guid> descendants = new LinkedHashSet<>();
                                    descendants.add(event.getOrderId());

                                    for (OpeGroupSourceInfoSlice child = event; child.getSourceOrderId() != null;) {
                                        OpeGroupSourceInfoSlice parent = sourceEventsByOrderId.get(child.getSourceOrderId());

                                        if (parent == null) {
                                            if (orderIdsWithMissingParents.add(child.getOrderId())) {
                                                LOG.error.format(rl, "Source OrderPaymentEvent not found for event: %s", child);
                                            }
                                            break;
                                        }

                                        if (!descendants.add(parent.getOrderId())) {
                                            if (eventsWithCircularDependencies.add(descendants)) {
                                                LOG.error.format(rl, "OrderPaymentEvents has circular dependencies on the sourceOrder field. " +
                                                        "Order Ids with circular dependencies: %s", descendants);
                                            }
                                            break;
                                        }

                                        child = parent;
                                    }
                                }
                            }
                        }

                        // Counts only events checked for the first time in this period, not rows
                        // fetched.
                        LOG.info.format("%s orders checked in interval: %s", checkedOrdersInPeriod, repeatingKey);
                    });
        });
    }

    /**
     * Объект проверки ордеров, дата которых не попадает в текущий открытый период.
     */
    private class OrdersInClosedPeriodChecker {
        /**
         * Group head ids not found in queue, memory or loaded events.
         */
        private final Set<Guid> groupOrderIds = new HashSet<>();
        /**
         * Source ids where a source chain broke and the DB may hold the missing link.
         */
        private final Set<Guid> sourceOrderIds = new HashSet<>();

        void throwExceptionIfRequired(@NotNull RestoCoreProperties properties) {
            // Если ordersLoadedFromDb != null, ордера из БД уже загружены и дозагрузка не требуется.
            // Иначе может потребоваться дозагрузить связанные ордера из БД.
            if (ordersLoadedFromDb != null || !properties.isDbValidationGroupSourceOrderInQueueEnabled()) {
                return;
            }

            // Проверки

            ordersInQueue.forEach(this::checkReferencedOrdersInDb);

            // Результат

            if (groupOrderIds.isEmpty() && sourceOrderIds.isEmpty()) {
                return;
            }

            LOG.info.format("Some orders required to check groupOrder and/or sourceOrder dependencies are out of opened period. "
                    + "Trying to load them from DB. groupOrderIds: %s, sourceOrderIds: %s", groupOrderIds, sourceOrderIds);
            // Throwing stops validateGroupSourceOrder before any event is changed; the exception
            // carries both id sets.
            throw new OrderInClosedPeriodException(groupOrderIds, sourceOrderIds);
        }

        private void checkReferencedOrdersInDb(@NotNull OrderPaymentEvent event) {
            if (event.getGroupOrder() != null && event.getGroupOrder().getOrderId() != null) {
                Guid groupOrderId = event.getGroupOrder().getOrderId();
                // DbGuidsFilter narrows the request to ids the database might contain; an id it
                // rules out is not asked for.
                if (getEventByOrderId(groupOrderId) == null && DbGuidsFilter.dbMightContainOrder(groupOrderId)) {
                    groupOrderIds.add(groupOrderId);
                }
            }

            if (event.getSourceOrder() != null) {
                Set<Guid> descendants = new HashSet<>();
                descendants.add(event.getOrderId());

                // Follows sourceOrder links through known events and records only the first
                // unknown link, since nothing beyond it can be followed yet.
                for (OrderPaymentEvent child = event; child.getSourceOrder() != null && child.getSourceOrder().getOrderId() != null;) {
                    Guid childSourceOrderId = child.getSourceOrder().getOrderId();
                    OrderPaymentEvent parent = getEventByOrderId(childSourceOrderId);

                    if (parent == null) {
                        if (DbGuidsFilter.dbMightContainOrder(childSourceOrderId)) {
                            sourceOrderIds.add(childSourceOrderId);
                        }
                        break;
                    }

                    // A cycle just ends the walk here; it is reported later by the chain check in
                    // validateGroupSourceOrder.
                    if (!descendants.add(parent.getOrderId())) {
                        break;
                    }

                    child = parent;
                }
            }
        }
    }

    /**
     * Lets the row mapper lambda throw SQLException from ResultSet getters, which a plain Function
     * cannot.
     */
    @FunctionalInterface
    private interface OpeGroupSourceInfoSliceCreator{
        OpeGroupSourceInfoSlice create(@NotNull ResultSet rs) throws SQLException;
    }

    /** Slice-представление OrderPaymentEvent, необходимое для проверки groupOrder / sourceOrder */
    private static class OpeGroupSourceInfoSlice {
        @NotNull private final Guid id;
        @NotNull private final Date date;
        @NotNull private final Guid orderId;
        /**
         * Read with getInt, so a NULL orderNum in the DB comes out as 0.
         */
        private final int orderNum;
        @Nullable private final Guid groupOrderId;
        @Nullable private final Integer groupOrderNum;
        @Nullable private final Guid sourceOrderId;
        @Nullable private final Integer sourceOrderNum;
        /**
         * True when the row came from the head part of the month query rather than from the
         * checked events.
         */
        private final boolean groupedEvent;

        public OpeGroupSourceInfoSlice(@NotNull Guid id, @NotNull Date date, @NotNull Guid orderId, int orderNum,
                @Nullable Guid groupOrderId, @Nullable Integer groupOrderNum,
                @Nullable Guid sourceOrderId, @Nullable Integer sourceOrderNum,
                boolean groupedEvent)  {
            this.id = id;
            this.date = date;
            this.orderId = orderId;
            this.orderNum = orderNum;
            this.groupOrderId = groupOrderId;
            this.groupOrderNum = groupOrderNum;
            this.sourceOrderId = sourceOrderId;
            this.sourceOrderNum = sourceOrderNum;
            this.groupedEvent = groupedEvent;
        }

        @NotNull
        public Guid getId() {
            return id;
        }

        @NotNull
        public Date getDate() {
            return date;
        }

        @NotNull
        public Guid getOrderId() {
            return orderId;
        }

        public int getOrderNum() {
            return orderNum;
        }

        @Nullable
        public Guid getGroupOrderId() {
            return groupOrderId;
        }

        @Nullable
        public Integer getGroupOrderNum() {
            return groupOrderNum;
        }

        @Nullable
        public Guid getSourceOrderId() {
            return sourceOrderId;
        }

        @Nullable
        public Integer getSourceOrderNum() {
            return sourceOrderNum;
        }

        public boolean isGroupedEvent() {
            return groupedEvent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OpeGroupSourceInfoSlice that = (OpeGroupSourceInfoSlice) o;
            // groupedEvent is left out, so the head row and the checked row of one event compare
            // equal.
            return orderNum == that.orderNum &&
                    id.equals(that.id) &&
                    date.equals(that.date) &&
                    orderId.equals(that.orderId) &&
                    Objects.equals(groupOrderId, that.groupOrderId) &&
                    Objects.equals(groupOrderNum, that.groupOrderNum) &&
                    Objects.equals(sourceOrderId, that.sourceOrderId) &&
                    Objects.equals(sourceOrderNum, that.sourceOrderNum);
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal slices always share a hash code.
            return Objects.hash(id, date, orderId, orderNum, groupOrderId, groupOrderNum, sourceOrderId, sourceOrderNum);
        }

        @Override
        public String toString() {
            // Prints the date in ISO form, then the type name with the event id, then the link
            // fields; the groupedEvent flag is not shown.
            return String.format("%s %s@%s {order=%s, orderNum=%s, groupOrderId=%s, groupOrderNum=%s, sourceOrderId=%s, sourceOrderNum=%s}",
                    DateUtils.DATE_ISO_FORMAT.format(date), OrderPaymentEvent.class.getSimpleName(), id,
                    orderId, orderNum,
                    groupOrderId, groupOrderNum,
                    sourceOrderId, sourceOrderNum);
        }
    }

    /**
     * Установка версии совместимости для ордера и его itemSaleEvents.
     *
     * Если версия не передана, устанавливается SalesVersionCompatibility.V_8_6.
     */
    private void setVersionCompatibility() {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        FrontUpdateService.forEachInBatch(update, "setSalesVersionCompatibility", u -> {
            OrderPaymentEvent ope = null;
            List<ItemSaleEvent> ises = new ArrayList<>();

            // A container yields its event and all its items. A plain event yields just itself,
            // and a single item sale yields just itself.
            if (u instanceof OrderSalesDataContainer) {
                OrderSalesData orderSalesData = ((OrderSalesDataContainer) u).getOrderSalesData();
                ope = orderSalesData.getPaymentEvent();
                ises = orderSalesData.getItems();
            } else if (u instanceof OrderPaymentEvent) {
                ope = (OrderPaymentEvent) u;
            } else if (u instanceof ItemSaleEvent) {
                ises.add((ItemSaleEvent) u);
            } else {
                return;
            }

            if (ope != null) {
                if (ope.getVersionCompatibility() == null) {
                    ope.setVersionCompatibility(SalesVersionCompatibility.V_8_6);
                }
            }

            for (ItemSaleEvent ise : ises) {
                // Null entries in a container's item list are skipped rather than failing the
                // batch.
                if (ise != null) {
                    if (ise.getVersionCompatibility() == null) {
                        ise.setVersionCompatibility(SalesVersionCompatibility.V_8_6);
                    }
                }
            }
        });
    }

    /**
     * Корректировка знака полей ndsSum и ndsSumFiscal в ItemSaleEvent с отрицательной dishSum:
     * положительные значения меняются на отрицательные.
     */
    private void correctNdsSumAndNdsSumFiscalSign() {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        FrontUpdateService.forEachInBatch(update, "correctNdsSumAndNdsSumFiscalSign", u -> {
            if (!(u instanceof OrderSalesDataContainer)) {
                return;
            }

            OrderSalesData orderSalesData = ((OrderSalesDataContainer) u).getOrderSalesData();

            for (ItemSaleEvent itemSaleEvent : orderSalesData.getItems()) {
                // Example: dishSum -100, ndsSum 18, ndsSumFiscal 0 gives ndsSum -18 and
                // ndsSumFiscal 0. Zero and already negative values stay as they are, and items
                // with dishSum 0 or above are untouched.
                if (itemSaleEvent.getDishSum().signum() < 0){
                    if(itemSaleEvent.getNdsSum().signum() > 0){
                        itemSaleEvent.setNdsSum(itemSaleEvent.getNdsSum().negate());
                    }
                    if(itemSaleEvent.getNdsSumFiscal().signum() > 0){
                        itemSaleEvent.setNdsSumFiscal(itemSaleEvent.getNdsSumFiscal().negate());
                    }
                }
            }
        });
    }

}
