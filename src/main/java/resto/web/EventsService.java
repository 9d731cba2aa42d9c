/*
 * Serves the remote "events" operations that read the event journal and sales events and record a
 * few back-office events. Query methods build Hibernate criteria and hand large filter collections
 * (session, order, department, type ids) to PropertyUtil split helpers, which call the supplied
 * query lambda for parts of those collections and return either a merged collection or a lazy
 * iterator. Where a `planned` flag is true, payment and item-sale events come from SalesDataUtil
 * sales data instead of the journal tables. getOrderPaymentAndTransactionsAndPayInOutEvents
 * combines getOrderPaymentEvents and getOrderPaymentTransactions into one map keyed by order id.
 * The two update operations change stored presets and payment transactions under the caller's
 * OperationInfo.
 */
package resto.web;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TipsPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.PayInOutEvent;
import resto.back.reserves.ReservesService;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.vatinvoice.dto.OrderVatInvoiceCustomerDto;
import resto.back.vatinvoice.model.VatInvoice;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.db.maintenance.DatabaseErrorCode;
import resto.devices.AgentDevice;
import resto.event.BackEvents;
import resto.event.EventAttributeMetadata;
import resto.event.EventGroupMetadata;
import resto.event.EventTypeMetadata;
import resto.event.EventsJournalPreset;
import resto.event.EventsMetadata;
import resto.event.RestoEvent;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.event.UserEventSeverity;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryDto;
import resto.front.delivery.DeliveryService;
import resto.front.payment.PaymentGroup;
import resto.front.payment.SessionFullReport;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveDto;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.salesdata.CafeSessionSalesData;
import resto.salesdata.OrderSalesData;
import resto.salesdata.SalesDataUtil;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@RemoteService(name = "events")
public class EventsService {

    /**
     * The three metadata operations here only forward to the EventsMetadata instance obtained from
     * RestoServiceLocator on each call.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static Collection<EventTypeMetadata> getUserEventTypes() {
        return RestoServiceLocator.get(EventsMetadata.class).getAvailableEventTypes();
    }

    @Op
    @UsesDB(requiresSync = false)
    public static Collection<EventGroupMetadata> getUserEventGroups() {
        return RestoServiceLocator.get(EventsMetadata.class).getAvailableEventGroups();
    }

    @Op
    @UsesDB(requiresSync = false)
    public static Collection<EventAttributeMetadata> getUserEventAttributes() {
        return RestoServiceLocator.get(EventsMetadata.class).getAvailableEventAttributes();
    }

    @Op
    @UsesDB(lazyResult = true, requiresSync = false)
    public static Iterator<UserEvent> getUserEventsList(@Arg("fromTime") Date fromTime,
                                                        @Arg("toTime") Date toTime,
                                                        @Arg("departments") @Nullable Set<DepartmentEntity> departments,
                                                        @Arg("eventTypes") Set<String> eventTypes,
                                                        @Arg("eventSeverity") @Nullable UserEventSeverity eventSeverity,
                                                        @Arg("fieldValues") Map<String, Object> fieldValues) {
        // At least one filter is required. When eventTypes is given it wins and eventSeverity is
        // not used to narrow the types at all.
        if (eventTypes == null && eventSeverity == null) {
            throw RestoException.format("One of parameter eventTypes or eventSeverity must be set up.");
        }
        // With no explicit types, the type ids are taken from every available event type id that
        // EventsMetadata returns for the given severity.
        Collection<String> eventTypesEffective = eventTypes == null
                ? RestoServiceLocator.get(EventsMetadata.class).getAvailableEventTypeIds(eventSeverity)
                : eventTypes;
        try {
            // The types and departments are split into parts, and getUserEventsListImpl runs once
            // per pair of parts. Department filtering also relies on RestoEvent::getDepartment
            // being passed as the key extractor.
            return PropertyUtil.lazySplit2(eventTypesEffective, departments, RestoEvent::getDepartment,
                    (eventTypesPart, departmentsPart) -> getUserEventsListImpl(fromTime, toTime, eventTypesPart, departmentsPart, fieldValues));
        } catch (Exception e) {
            throw DisplayableException.message(RestoServerErrors.EventsService_lazyFetchAllError)
                    .code(DatabaseErrorCode.DB_ERROR)
                    .cause(e);
        }
    }

    @NotNull
    private static Iterator<UserEvent> getUserEventsListImpl(Date fromTime, Date toTime, @NotNull PropertyValues<? extends String> eventTypesPart,
                                                             @NotNull PropertyValues<? extends DepartmentEntity> departmentsPart, Map<String, Object> fieldValues) {
        // Every filter is ANDed into one conjunction. The optional attribute filter is added as an
        // `event.id in (subquery)` restriction.
        Conjunction conjunction = Restrictions.conjunction();
        conjunction.add(UserEvent.DATE.betweenIncludingLower(fromTime, toTime));
        conjunction.add(UserEvent.EVENT_TYPE.isIn(eventTypesPart));
        conjunction.add(UserEvent.DEPARTMENT.isIn(departmentsPart));
        // A null or empty fieldValues map adds no attribute restriction, so only date, type and
        // department filter the events.
        if (!MapUtils.isEmpty(fieldValues)) {
            DetachedCriteria attributeCriteria = DetachedCriteria.forClass(UserEventAttribute.class);
            Collection<Criterion> fieldCriteriaList = new ArrayList<>();

            for (Map.Entry<String, Object> fieldValueEntry : fieldValues.entrySet()) {
                Object value = fieldValueEntry.getValue();
                // Null values are skipped entirely, so they neither restrict the result nor count
                // toward the number of attributes that must match below.
                if (value == null) {
                    continue;
                }

                // The attribute column to compare is chosen from the value's runtime class.
                // convertValue brings the value into that column's form, and the unchecked cast
                // lets the generic Property accept it.
                Property<Object> property = (Property<Object>) UserEventAttribute.getPropertyByType(value.getClass());
                Object convertedValue = UserEventAttribute.convertValue(value);

                Criterion compareCriterion;
                // String attributes use like with MatchMode.EXACT, so the pattern is the whole
                // value, rather than isEqualTo.
                if (UserEventAttribute.VALUE_STRING.equals(property)) {
                    compareCriterion = property.like(convertedValue.toString(), MatchMode.EXACT);
                } else {
                    compareCriterion = property.isEqualTo(convertedValue);
                }

                // Each entry becomes "attribute with this name AND this value". The entries are
                // later ORed, so one attribute row can satisfy at most one entry.
                Criterion fieldCriterion = HibernateUtil.and(UserEventAttribute.ATTRIBUTE_NAME.isEqualTo(fieldValueEntry.getKey()),
                        compareCriterion);
                fieldCriteriaList.add(fieldCriterion);
            }

            // If every value was null, this list is empty and no subquery is added, so the
            // attribute filter disappears instead of matching nothing.
            if (!fieldCriteriaList.isEmpty()) {
                attributeCriteria.add(HibernateUtil.or(fieldCriteriaList));
                // This is a raw SQL group-by fragment. An event passes only if the number of its
                // matching attribute rows equals the number of entries. Example: {size: 2, color:
                // "red"} gives two criteria, so "having count(*) = 2" keeps only events that match
                // both.
                String groupBy = "date, event_id having count(*) = " + fieldCriteriaList.size();
                String[] aliases = {"event_id"};
                Type[] types = {Hibernate.INTEGER};
                Projection projection = Projections.sqlGroupProjection("event_id", groupBy, aliases, types);
                attributeCriteria.setProjection(projection);
                // "event" refers to the alias given to the UserEvent criteria created below, so
                // the subquery is correlated through that alias name and the two must stay in
                // sync.
                conjunction.add(Subqueries.propertyIn("event.id", attributeCriteria));
            }
        }
        Criteria criteria = HibernateSession.get().createCriteria(UserEvent.class, "event");
        criteria.add(conjunction);
        // Ordering by date and then id gives a total, repeatable order for the lazily fetched
        // rows, even when several events share a timestamp.
        criteria.addOrder(UserEvent.DATE.sortAsc());
        criteria.addOrder(UserEvent.ID.sortAsc());

        return HibernateUtil.lazyFetchAll(UserEvent.class, criteria);
    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    public static List<UserEvent> getEventsByRevision(@Arg("fromRevision") int fromRevision) {
        // Two filters apply together: revision strictly above fromRevision, and date within the
        // last hour by the server clock. Events older than one hour are never returned, however
        // new their revision.
        TypedCriteria<UserEvent> events = TypedCriteria.forClass(UserEvent.class)
                .add(UserEvent.REVISION_PROPERTY.greaterThan(fromRevision))
                .add(UserEvent.DATE.greaterThan(new DateTime().minusHours(1).toDate()));
        return events.list();
    }

    @Op
    @UsesDB
    public static @Nullable
    CloseSessionEvent getCloseEventBySessionId(@Arg("session") Guid sessionId) {
        // The method is declared nullable for the case where no close event carries this session
        // id.
        Criterion criterion = CloseSessionEvent.SESSION_ID.isEqualTo(sessionId);
        return TypedCriteria.forClass(CloseSessionEvent.class).add(criterion).uniqueResult();
    }

    @Op
    @UsesDB
    public static List<CloseSessionEvent> getCloseSessionEvents(
            @Arg("fromDate") Date fromDate,
            @Arg("toDate") Date toDate,
            @Arg("groups") @Nullable Collection<Group> groups,
            @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        // The dates are reduced to calendar days, so any time of day in fromDate and toDate is
        // ignored. Day boundaries come from DateUtils.getBizDaysCriteria.
        LocalDate fromDay = new LocalDate(fromDate);
        LocalDate toDay = new LocalDate(toDate);

        // Departments and groups are split into parts and queried pair by pair. The extractor maps
        // each close event to its session's group, returning null when the event has no session.
        Collection<CloseSessionEvent> result = PropertyUtil.split2(departments, groups,
                cse -> cse.getSession() == null ? null : cse.getSession().getGroup(),
                (departmentsPart, groupsPart) -> {
                    TypedCriteria<CloseSessionEvent> criteria = TypedCriteria.forClass(CloseSessionEvent.class);
                    criteria.add(CloseSessionEvent.DATE.satisfies(DateUtils.getBizDaysCriteria(fromDay, toDay)));
                    criteria.add(CloseSessionEvent.DEPARTMENT.isIn(departmentsPart));
                    criteria.add(CloseSessionEvent.GROUP.isIn(groupsPart));
                    return criteria.list();
                });
        // The merged collection is copied into a new ArrayList to satisfy the List return type.
        return new ArrayList<CloseSessionEvent>(result);
    }

    /**
     * Получает полный Z-отчет сессии по её id. Возрвращает null, если не найден.
     */
    @Op
    @UsesDB
    public static @Nullable
    SessionFullReport getSessionFullReport(@Arg("sessionId") Guid sessionId) {
        return TypedCriteria.forClass(SessionFullReport.class)
                .add(SessionFullReport.SESSION_ID.isEqualTo(sessionId))
                .uniqueResult();
    }

    /**
     * Вытаскивает из journalRecords все OrderPaymentEvent.
     */
    @Op
    @UsesDB(lazyResult = true)
    public static Iterator<OrderPaymentEvent> getOrderPaymentEvents(@Arg("sessionIds") List<Guid> sessionIds, @Arg("planned") boolean planned) {
        // The planned branch builds the whole list in memory from the sales data, taking one
        // payment event per order of each session. The journal branch instead returns a lazy
        // iterator.
        if (planned) {
            ArrayList<OrderPaymentEvent> events = new ArrayList<OrderPaymentEvent>();
            List<CafeSessionSalesData> datas = SalesDataUtil.selectSalesBySessions(sessionIds, true);
            for (CafeSessionSalesData sessionSalesData : datas) {
                events.addAll(sessionSalesData.getOrders().stream()
                        .map(OrderSalesData::getPaymentEvent)
                        .collect(Collectors.toList()));
            }
            return events.iterator();
        } else {
            // Each part of the session ids is queried with notDeletedOrdersCriteria, ordered by
            // ascending event id.
            return PropertyUtil.<Guid, OrderPaymentEvent>lazySplit1(
                    sessionIds,
                    sessionIdsPart -> notDeletedOrdersCriteria(sessionIdsPart)
                            .addOrder(OrderPaymentEvent.ID, true).lazyList());
        }
    }

    /**
     * Payment events are selected by order rather than by session. A not-deleted payment event
     * qualifies when its order has at least one ItemSaleEvent in the given sessions, so an order
     * with no item sale there is excluded.
     */
    public static TypedCriteria<OrderPaymentEvent> notDeletedOrdersCriteria(@NotNull PropertyValues<? extends Guid> sessionIdsPart) {
        // неудалённые OrderPaymentEvent заказов, по которым есть ItemSaleEvent в указанных сессиях
        DetachedCriteria itemSaleEventsCriteria = DetachedCriteria.forClass(ItemSaleEvent.class)
                .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                .setProjection(ItemSaleEvent.ORDER_ID.value());
        return TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(OrderPaymentEvent.CRITERION_NOT_DELETED)
                .add(Subqueries.propertyIn(OrderPaymentEvent.ORDER_ID.getName(), itemSaleEventsCriteria));
    }

    /**
     * Вытаскивает из journalRecords все OrderPaymentTransaction.
     */
    @Op
    @UsesDB
    public static Map<Guid, Collection<OrderPaymentTransaction>> getOrderPaymentTransactions(@Arg("sessionIds") Collection<Guid> sessionIds, @Arg("planned") boolean planned) {
        if (planned) {
            // In the planned branch every payment of every order is keyed by the order id taken
            // from that order's payment event.
            Multimap<Guid, OrderPaymentTransaction> transactions = HashMultimap.create();
            List<CafeSessionSalesData> datas = SalesDataUtil.selectSalesBySessions(sessionIds, true);
            for (CafeSessionSalesData sessionSalesData : datas) {
                for (OrderSalesData orderSalesData : sessionSalesData.getOrders()) {
                    transactions.putAll(orderSalesData.getPaymentEvent().getOrderId(), orderSalesData.getPayments());
                }
            }
            // asMap returns a view grouped by key. HashMultimap keeps at most one copy of each
            // equal (order id, transaction) pair.
            return transactions.asMap();
        } else {
            // The journal branch loads every OrderPaymentTransaction of the sessions through
            // TransactionsDao, then groups them by the transaction's own order id.
            Collection<OrderPaymentTransaction> transactionsList = RestoServiceLocator.get(TransactionsDao.class).getBySessionIds(OrderPaymentTransaction.class, sessionIds);
            Multimap<Guid, OrderPaymentTransaction> transactions = HashMultimap.create();
            for (OrderPaymentTransaction tr : transactionsList) {
                // A transaction is dropped when it is either a TipsPaymentTransaction instance or
                // has type TIPS. Either condition alone is enough.
                if (!(tr instanceof TipsPaymentTransaction) && tr.getType() != TransactionType.TIPS) {//исключаем подтранзакции по чаевым
                    transactions.put(tr.getOrderId(), tr);
                }
            }
            return transactions.asMap();
        }
    }

    /**
     * Вытаскивает из journalRecords все OrderPaymentEvent, OrderPaymentTransaction
     * Дополнительно: возвращает данные по счетам-фактурам, выписанным на заказы клиентам
     */
    @Op
    @UsesDB(lazyResult = true, requiresSync = false)
    public static OrderAndSessionDto getOrderPaymentAndTransactionsAndPayInOutEvents(@Arg("sessionIds") List<Guid> sessionIds, @Arg("planned") boolean planned) {
        // A LinkedHashMap keeps order ids in the order their first payment event arrives. In the
        // journal branch that order follows the ascending event ids.
        Map<Guid, Collection<RestoEvent>> result = new LinkedHashMap<>();
        // Copying into a list drains the iterator from getOrderPaymentEvents, so even a lazy
        // result is fully loaded here.
        List<OrderPaymentEvent> orders = Lists.newArrayList(getOrderPaymentEvents(sessionIds, planned));
        for (OrderPaymentEvent order : orders) {
            if (!result.containsKey(order.getOrderId())) {
                result.put(order.getOrderId(), Lists.newArrayList((RestoEvent) order));
            } else {//если для заказа обнаружено более чем 1 OPE, добавляем его к уже найденным
                result.get(order.getOrderId()).add(order);
            }
        }
        //проверка: если на заказ выписан счёт-фактура, то нужно сообщить об этом
        //1. собираем множество идентификаторов счетов-фактур
        Set<Guid> invoiceIds = orders.stream().map(OrderPaymentEvent::getVatInvoiceId).filter(Objects::nonNull).collect(Collectors.toSet());
        //2. пытаемся вычитать соответствующие счета-фактуры
        Map<Guid, VatInvoice> invoicesMapById = Maps.newHashMap();
        // Invoice ids are queried in parts. An id whose invoice is not found is simply missing
        // from the map and gets no DTO below.
        Collection<VatInvoice> vatInvoicesList = PropertyUtil.split1(invoiceIds, invoiceIdsPart -> TypedCriteria.forClass(VatInvoice.class).add(VatInvoice.ID.isIn(invoiceIdsPart)).list());
        for (VatInvoice invoice : vatInvoicesList) {
            invoicesMapById.put(invoice.getId(), invoice);
        }
        //3. затем ставим в соответствие заказам найденные с-ф
        Map<Guid, OrderVatInvoiceCustomerDto> invoicesMapByOrderId = Maps.newHashMap();
        for (OrderPaymentEvent order : orders) {
            if (order.getVatInvoiceId() != null && invoicesMapById.containsKey(order.getVatInvoiceId())) {
                invoicesMapByOrderId.put(order.getOrderId(), new OrderVatInvoiceCustomerDto(invoicesMapById.get(order.getVatInvoiceId())));
            }
        }

        // Pay-in/out events for the sessions go into the same result map under the fixed key
        // Guid.named("PayInOut"). Consumers have to tell that key apart from the order ids.
        List<PayInOutEvent> payInOutEvents = PropertyUtil.split1(sessionIds, sessionIdsPart -> TypedCriteria.forClass(PayInOutEvent.class).add(PayInOutEvent.SESSION_ID.isIn(sessionIdsPart)).list());
        // The raw-type double cast only retypes the list so it fits the map's value type. No
        // elements are converted.
        List<RestoEvent> payInOuts = (List<RestoEvent>) (List) payInOutEvents;
        result.put(Guid.named("PayInOut"), payInOuts);
        // Transactions are fetched with the same planned flag as the payment events, so both come
        // from the same source.
        Map<Guid, Collection<OrderPaymentTransaction>> transactions = getOrderPaymentTransactions(sessionIds, planned);
        for (Map.Entry<Guid, Collection<OrderPaymentTransaction>> opt : transactions.entrySet()) {
            // Only orders already in the map receive their transactions. Transactions of orders
            // without a payment event here are dropped.
            if (result.containsKey(opt.getKey())) {
                result.get(opt.getKey()).addAll(new ArrayList<RestoEvent>(opt.getValue()));
            }
        }
        // Close-session events always come from CloseSessionEventsDao, whatever the planned flag.
        Collection<CloseSessionEvent> closeEvents = RestoServiceLocator.get(CloseSessionEventsDao.class).getBySessionIds(sessionIds);
        return new OrderAndSessionDto(result, closeEvents, invoicesMapByOrderId);
    }

    @Op
    @UsesDB(lazyResult = true)
    public static Iterator<ItemSaleEvent> getItemSaleEvents(@Arg("orderIds") List<Guid> orderIds) {
        // Item sale events are fetched per part of the order ids. Both not-deleted events and
        // events deleted with a write-off are included, ordered by ascending id.
        return PropertyUtil.<Guid, ItemSaleEvent>lazySplit1(orderIds,
                orderIdsPart -> TypedCriteria.forClass(ItemSaleEvent.class)
                        .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF)
                        .add(ItemSaleEvent.ORDER_ID.isIn(orderIdsPart))
                        .addOrder(ItemSaleEvent.ID, true).lazyList());
    }

    /**
     * Подготовка информации по детальному отчету "Блюда банкетов и доставки"
     *
     * @param orderIds список id заказов
     * @return отчет с распределением ItemSaleEvent по соответствующим банкетам и доставкам
     */
    @Op
    @UsesDB
    public static BanquetDeliveryDishesReportInfo getBanquetDeliveryDishesReportInfo(
            @Arg("orderIds") List<Guid> orderIds) {
        // Reserves and deliveries are looked up separately by order id. The item sale events of
        // those orders come from ItemSaleEventsDao.
        Collection<Reserve> reserves = PropertyUtil.split1(orderIds,
                orderIdsPart -> TypedCriteria.forClass(Reserve.class).add(Reserve.ORDER_ID.isIn(orderIdsPart)).list());
        Collection<Delivery> deliveries = PropertyUtil.split1(orderIds,
                orderIdsPart -> TypedCriteria.forClass(Delivery.class).add(Delivery.ORDER_ID.isIn(orderIdsPart)).list());

        Collection<ItemSaleEvent> itemSaleEvents = RestoServiceLocator.get(ItemSaleEventsDao.class).getByOrderIds(orderIds);

        Collection<ReserveDto> banquetDtos = ReservesService.convertToDto(reserves);
        Collection<DeliveryDto> deliveryDtos = DeliveryService.convertToDto(deliveries);

        BanquetDeliveryDishesReportInfo result = new BanquetDeliveryDishesReportInfo();
        //разбиваем ItemSaleEvent по соответствующим банкетам и доставкам
        for (ItemSaleEvent itemSaleEvent : itemSaleEvents) {
            boolean wasMatched = false;
            for (DeliveryDto deliveryDto : deliveryDtos) {
                if (deliveryDto.getDelivery().getOrderId().equals(itemSaleEvent.getOrderId())) {
                    result.addDeliveryItemSaleEvents(deliveryDto, itemSaleEvent);
                    wasMatched = true;
                    break;
                }
            }
            if (!wasMatched) {
                for (ReserveDto banquetDto : banquetDtos) {
                    if (banquetDto.getReserve().getOrderId().equals(itemSaleEvent.getOrderId())) {
                        result.addBanquetItemSaleEvents(banquetDto, itemSaleEvent);
                        wasMatched = true;
                        break;
                    }
                }

                if (!wasMatched) {
                    // One item sale event whose order has neither a delivery nor a reserve makes
                    // the whole report fail.
                    throw RestoException.format("No banquet or delivery was matched for ItemSaleEvent with orderId = %s", itemSaleEvent.getOrderId());
                }
            }
        }
        return result;
    }

    /**
     * Вернёт из журналов все события для заказа, в том числе и все ItemSaleEvent,
     * а также CloseSessionEvent сессий этих заказов.
     */
    @Op
    @UsesDB
    public static OrderAndSessionDto getOrderEvents(
            @Arg("orderIds") List<Guid> orderIds) {
        // Item sale events, payment transactions and payment events are all collected under their
        // order id in one HashMultimap.
        Multimap<Guid, RestoEvent> transactionData = HashMultimap.create();
        //1. ItemSaleEvent
        Collection<ItemSaleEvent> saleEvents = RestoServiceLocator.get(ItemSaleEventsDao.class).getByOrderIds(orderIds);
        Set<Guid> sessionIds = Sets.newHashSet();
        for (ItemSaleEvent saleEvent : saleEvents) {
            transactionData.put(saleEvent.getOrderId(), saleEvent);
            // Session ids are gathered only from item sale events. A session that has only
            // payments for these orders gets no close event in the result.
            sessionIds.add(saleEvent.getSessionId());
        }
        //2. OrderPaymentTransaction
        Collection<? extends OrderPaymentTransaction> orderPaymentTransactions = RestoServiceLocator.get(TransactionsDao.class).getByOrderIds(orderIds);
        for (OrderPaymentTransaction transaction : orderPaymentTransactions) {
            transactionData.put(transaction.getOrderId(), transaction);
        }
        //3. OrderPaymentEvent
        Collection<OrderPaymentEvent> orderPaymentEvents = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderIds(orderIds);
        for (OrderPaymentEvent orderPaymentEvent : orderPaymentEvents) {
            transactionData.put(orderPaymentEvent.getOrderId(), orderPaymentEvent);
        }
        //4. CloseSessionEvent
        Collection<CloseSessionEvent> closeSessionEvents = RestoServiceLocator.get(CloseSessionEventsDao.class).getBySessionIds(sessionIds);

        // This path fills no VAT invoice data, so an empty map is passed.
        return new OrderAndSessionDto(transactionData.asMap(), closeSessionEvents, Maps.<Guid, OrderVatInvoiceCustomerDto>newHashMap());
    }


    /**
     * Вытаскивает из journalRecords все ItemSaleEvent для сессии.
     */
    @Op
    @UsesDB(lazyResult = true)
    public static Iterator<ItemSaleEvent> getItemSaleEventsBySessions(@Arg("sessionIds") List<Guid> sessionIds, @Arg("planned") boolean planned) {
        // The planned branch flattens every order's items from the sales data into an in-memory
        // list. The journal branch queries lazily per part of the session ids, with the same
        // deletion filter and ordering as getItemSaleEvents.
        if(planned){
            ArrayList<ItemSaleEvent> events = new ArrayList<ItemSaleEvent>();
            List<CafeSessionSalesData> datas = SalesDataUtil.selectSalesBySessions(sessionIds, true);
            for (CafeSessionSalesData sessionSalesData : datas) {
                for (OrderSalesData orderSalesData : sessionSalesData.getOrders()) {
                    events.addAll(orderSalesData.getItems());
                }
            }
            return events.iterator();
        }else {
            return PropertyUtil.<Guid, ItemSaleEvent>lazySplit1(sessionIds,
                    sessionIdsPart -> TypedCriteria.forClass(ItemSaleEvent.class)
                            .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF)
                            .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                            .addOrder(ItemSaleEvent.ID, true).lazyList());
        }
    }


    /**
     * Сообщение об экспорте в 1C
     */
    @Op
    public static void createExportedTo1CEvent(@Arg("path") String path) {
        BackEvents.fireExportedTo1C(path);
    }

    /**
     * Сообщение об операции с КУТЗУП
     */
    @Op
    public static void createExportedToKUTZUPEvent(@Arg("success") Boolean success, @Arg("comment") String comment) {
        // The event is fired under the fixed id "exportedToKUTZUP" with the caller's success flag
        // and comment, and null as the last argument.
        BackEvents.fireImportEvent("exportedToKUTZUP", success, comment, null);
    }

    /**
     * Сообщение об экспорте в StoreHouse
     */
    @Op
    public static void createExportedToStoreHouseEvent(@Arg("exportPath") String exportPath) {
        BackEvents.fireExportedToStoreHouse(exportPath);
    }

    @Op
    public static void updateEventsJournalPresets(@Arg("presetsList") List<ByValue<EventsJournalPreset>> presetsList) {
        // Each incoming preset is saved, stamped with the current operation info and given the
        // incoming deleted flag. A preset that is deleted loses its system flag. When several
        // incoming presets are system presets, the last one in list order is remembered.
        EventsJournalPreset systemPreset = null;
        for (ByValue<EventsJournalPreset> preset : presetsList) {
            EventsJournalPreset entity = EntityUtil.saveOrUpdateEntity(preset);
            entity.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            entity.setDeleted(preset.value().isDeleted());

            if (entity.isDeleted() && entity.isSystem()){
                entity.setSystem(false);
            }

            if (entity.isSystem()) {
                systemPreset = entity;
            }
        }
        boolean haveSystemPreset = systemPreset != null;
        // Every stored not-deleted preset other than the remembered one has its system flag
        // cleared. Example: if presets A and B both arrive flagged as system, B is kept and A is
        // cleared.
        for (EventsJournalPreset pr : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(EventsJournalPreset.class)) {
            if (systemPreset != null && !pr.equals(systemPreset) && pr.isSystem()) {
                pr.setSystem(false);
            }
            if (pr.isSystem()){
                haveSystemPreset = true;
            }
        }
        // The update fails unless either an incoming preset or some stored not-deleted preset is
        // still a system preset.
        if (!haveSystemPreset){
            throw DisplayableException.error(RestoServerErrors.Events_default_filter_not_found);
        }
    }

    @Op
    public static void updateOrderPaymentTransactions(@Arg("paymentTransactions") Collection<OrderPaymentTransaction> paymentTransactions) {
        OperationInfo operationInfo = TerminalSessionImpl.getOperationInfo();
        // Permission is checked once, before any transaction is touched. A missing user or a user
        // without CAN_EDIT_CASH_BOOK rejects the whole batch.
        if (operationInfo.getUser() == null || !operationInfo.getUser().hasPermission(Permission.CAN_EDIT_CASH_BOOK)) {
            throw DisplayableException.error(RestoServerErrors.Sales_PaymentTransaction_modification_denied);
        }

        for (OrderPaymentTransaction paymentTransaction : paymentTransactions) {
            // The incoming object only supplies new values. Changes are applied to the stored
            // transaction loaded by the same id.
            OrderPaymentTransaction originalPayment = RestoServiceLocator.get(EntityManager.class).get(OrderPaymentTransaction.class, paymentTransaction.getId());
            if (originalPayment == null) {
                throw RestoException.format("OrderPaymentTransaction with given id was not found: %s", paymentTransaction.getId());
            }

            // Validation compares stored and incoming values before anything is changed.
            validatePaymentTransactionModification(originalPayment, paymentTransaction);

            // Only payment type, currency rate info, modification info and comment are taken over.
            // The sum and other fields keep their stored values.
            originalPayment.updating();
            originalPayment.setPaymentType(paymentTransaction.getPaymentType());
            originalPayment.setCurrencyRateInfo(paymentTransaction.getCurrencyRateInfo());
            originalPayment.setModifiedInfo(operationInfo);
            originalPayment.update();
            originalPayment.setComment(paymentTransaction.getComment());

            // The event receives the incoming transaction object, not the updated stored one.
            BackEvents.fireAccountingTransactionEdited(paymentTransaction, false);
        }
    }

    @Op
    public static void fireGetConnectionCode(@Arg("device") AgentDevice device) {
        BackEvents.fireGetConnectionCode(device);
    }

    private static void validatePaymentTransactionModification(@NotNull OrderPaymentTransaction before, @NotNull OrderPaymentTransaction after) {
        // Both the old and the new payment type must belong to the CARD group. Example: changing
        // one bank card type to another passes, but card to cash, or cash to card, is rejected.
        if (PaymentGroup.CARD != before.getPaymentType().getPaymentGroup() || PaymentGroup.CARD != after.getPaymentType().getPaymentGroup()) {
            throw DisplayableException.error(RestoServerErrors.Sales_PaymentTransaction_modification_only_between_bank_cards_allowed);
        }

        // The sum must stay the same. The sums are compared with DecimalUtils.areEqual rather than
        // with equals.
        if (!DecimalUtils.areEqual(before.getSum(), after.getSum())) {
            throw DisplayableException.error(RestoServerErrors.Sales_PaymentTransaction_sum_modification_denied);
        }
    }

}
