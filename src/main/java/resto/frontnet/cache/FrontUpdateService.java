/*
 * Receives entity batches sent by front terminals through remote calls and applies them to the
 * server database. Incoming objects are converted into cached entities inside one transaction.
 * processEntitiesFirst then dispatches them by type to handlers that derive operational days,
 * conceptions and accounts before saving, and queued writeoffs are processed after the whole
 * batch. Deliveries, customer opinions, customers and streets are set aside and reconciled
 * afterwards under an entity lock, followed by recalculation of incentive payments and Egais
 * events for what the batch touched. If an OrderInClosedPeriodException is thrown, the import is
 * repeated once with orders loaded from the database, and a static listener set is told about the
 * sessions each batch closes.
 */
package resto.frontnet.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import resto.MissingOrderIdException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.cache.EntitiesUpdate;
import resto.back.documents.AbstractDocument;
import resto.back.documents.Document;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeesService;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.employees.PenaltyOrBonusEvent;
import resto.back.employees.PersonalSessionCloseProcessor;
import resto.back.employees.PersonalSessionClosedEvent;
import resto.back.sales.BanquetSaleItem;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.DeliverySaleItem;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderBase;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.SessionBase;
import resto.back.sales.SessionsCloseListener;
import resto.back.sales.compatibility.ItemCookingEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.LoadedItemSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.stock.ProductStockEvent;
import resto.back.stock.ProductStockWriteoffEvent;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.Conception;
import resto.config.PointOfSale;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesUpdateItem;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.IsolatedEntitiesContext;
import resto.db.PredefinedGuids;
import resto.db.StrictConversionContext;
import resto.db.Transactional;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.devices.AgentDevice;
import resto.devices.upgrade.v8_5.UpgradeDeviceSettingsContainer;
import resto.event.RestoEvent;
import resto.event.UserActionEvent;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.external.egais.model.markinfo.EgaisEventBase;
import resto.external.egais.model.markinfo.EgaisSaleEventProcessingFactory;
import resto.external.egais.model.markinfo.EgaisUnsealEventProcessingFactory;
import resto.front.CafeSessionProperties;
import resto.front.CafeSetup;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.card_processing.plastek.dao.PlastekDao;
import resto.front.compatibility.OrderCustomerPersistentBuffer;
import resto.front.customer.Customer;
import resto.front.customer.WithCustomer;
import resto.front.customer.dao.CustomerDao;
import resto.front.customer.service.CustomerService;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.delivery.DeliveryStatus;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.CreditPaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.payment.VoucherPaymentType;
import resto.front.plugins.PluginSettings;
import resto.front.processing.DocumentProcessingState;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.IncomingInventoryDocumentProcessor;
import resto.front.processing.InternalTransferProcessor;
import resto.front.processing.OutgoingInvoiceDocumentProcessor;
import resto.front.processing.ProductionDocumentProcessor;
import resto.front.processing.TransformationDocumentProcessor;
import resto.front.processing.VatInvoiceDocumentProcessor;
import resto.front.processing.WriteoffDocumentProcessor;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveStatus;
import resto.front.sessionSettings.CafeSessionClosePersonalSessionsVerificationSetup;
import resto.front.survey.CustomerOpinion;
import resto.front.survey.SurveyItem;
import resto.front.survey.SurveyItemResponse;
import resto.front.survey.SurveyType;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.frontnet.ByValueSaveOrUpdateEntity;
import resto.frontnet.CafeSessionCloseInfoContainer;
import resto.frontnet.EmployeeAttendanceCreator;
import resto.frontnet.FrontBalanceSetter;
import resto.frontnet.FrontBalances;
import resto.frontnet.ObjectCreatorEntity;
import resto.frontnet.OrderSalesDataContainer;
import resto.incentive.service.IncentiveProgramService;
import resto.replication.RevisionHelper;
import resto.replication.dao.ReplicationDao;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.salesdata.OrderSalesData;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

/**
 * Загрузчик данных во БД RMS.
 */
@RemoteService(name = "frontUpdate")
@VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
public class FrontUpdateService {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Null-safe upper-casing with Locale.ROOT, so card type names compare the same way whatever
     * the server's default locale is; a null name stays null and simply matches nothing.
     */
    private static final Function<String, String> STRING_UPPERCASE_ROOT = input -> input == null ? null : input.toUpperCase(Locale.ROOT);
    /**
     * Known non-cash card type names, stored upper-cased so processTransaction can match a payment
     * type's card type name case-insensitively after upper-casing it with the same function.
     */
    private static final Set<String> NON_CASH_CARDS = ImmutableSet.copyOf(Iterables
            .transform(
                    ImmutableList.of("Jetton", "Edelweiss", "Plastek", "Hoist", "Epitome"),
                    STRING_UPPERCASE_ROOT));
    /**
     * Listeners told by processClosedSessions about the sessions closed in a batch. The
     * copy-on-write set lets an import iterate it while another thread registers a listener, and
     * adding the same listener twice keeps one entry.
     */
    private static final CopyOnWriteArraySet<SessionsCloseListener> SESSIONS_CLOSE_LISTENERS = new CopyOnWriteArraySet<>();

    /**
     * Registration is static, so a listener receives the closes of every later import, whichever
     * terminal sent it.
     */
    public static void addSessionsCloseListener(@NotNull SessionsCloseListener listener) {
        SESSIONS_CLOSE_LISTENERS.add(listener);
    }

    /**
     * Получить Plastek транзакции, требующие верификации.
     * @param terminalId id терминала
     * @return список транзакций
     */
    @Op
    public static Collection<PlastekCardTransaction> getPlastekTransactionsForVerify(@Arg("terminalId") @NotNull String terminalId) {
        return RestoServiceLocator.get(PlastekDao.class).getForVerifyByTerminal(terminalId);
    }

    /**
     * Запрос на создание бекапа сущностей iikoFront.
     *
     * @return бекап сущностей
     */
    @Op(dontSendEntityUpdates = true)
    @UsesDB
    public static FrontEntitiesBackup getBackup(
            @Arg("backupRequest") @NotNull FrontEntitiesBackupRequest backupRequest) {
        FrontEntitiesBackup result;
        // When the request carries neither a known streets revision nor a known customers
        // revision, the backup is built by the local revision; if either one is given,
        // createBackup receives the request instead.
        if (backupRequest.getStreetsKnownRevision() == null && backupRequest.getCustomersKnownRevision() == null) {
            result = RestoServiceLocator.get(FrontEntitiesBackupFactory.class)
                    .createBackupByLocalRevision(backupRequest);
        } else {
            result = RestoServiceLocator.get(FrontEntitiesBackupFactory.class)
                    .createBackup(backupRequest);
        }
        return result;

    }

    /**
     * Отмечает карточные транзакции с указанными ID как проверенные.
     * @param transactionIds идентификаторы транзакций
     */
    @Op
    public static void markCardTransactionsVerified(@Arg("transactionIds") Collection<Guid> transactionIds) {
        // CollectionUtils.isEmpty covers both null and an empty collection, so either returns
        // without touching the entity manager.
        if (CollectionUtils.isEmpty(transactionIds))
            return;
        for (Guid transactionId : transactionIds) {
            CardTransaction transaction = RestoServiceLocator.get(EntityManager.class).get(CardTransaction.class,
                    transactionId);
            // Ids that resolve to no CardTransaction are skipped without error; found ones are
            // only flagged, and no explicit save is issued here.
            if (transaction != null)
                transaction.setVerified(true);
        }
    }

    /**
     * Загрузка данных с iikoFront.
     *
     * @param update
     *            список отправленных сущностей
     * @param pendingItemsCount количество сущностей, ожидающих записи в БД
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static void importFrontData(
            @Arg("update") EntitiesUpdate update,
            @Arg("pendingItemsCount") int pendingItemsCount) {
        // The pending count is boxed and passed on, so a failure reports the sent items plus the
        // pending ones as the total.
        importFrontData(update.getItems(), pendingItemsCount);
    }

    /**
     * Загрузка данных с iikoFront (версия 3): вместо EntitiesUpdate используется IsolatedEntitiesContext.
     *
     * @param update список отправленных сущностей
     */
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @NotTransacted
    @Op(dontSendEntityUpdates = true)
    public static void importFrontDataV3(@Arg("update") IsolatedEntitiesContext update){
        // Without a terminal bound to the request, the import still gets the closed-period retry
        // but bypasses importFrontData, so no result reaches TerminalStateManager. With a
        // terminal, the result is reported, but the pending count is null, so a failure reports a
        // null total.
        if (TerminalSessionImpl.get().getTerminal() == null) {
            LOG.debug.format("Terminal is not set for current request. This iikoFront will be ignored on server upgrade");
            importFrontDataWithDbCheck(update.getEntities());
        }
        else
            importFrontData(update.getEntities(), null);
    }

    /**
     * Фактическая загрузка данных с iikoFront.
     *
     * @param objects список отправляемых сущностей
     * @param pendingItemsCount количество сущностей, ожидающих записи в БД или null - если версия 3
     */
    private static void importFrontData(List<?> objects, @Nullable Integer pendingItemsCount) {
        // The outcome goes to TerminalStateManager either way: a null error with the pending count
        // after success, or the thrown error with the total count before the same error is
        // rethrown.
        try {
            importFrontDataWithDbCheck(objects);
            RestoServiceLocator.get(TerminalStateManager.class).fireImportResult(null, pendingItemsCount);
        } catch (Throwable e) {
            // Example: 5 objects in this call with 20 pending gives a total of 25; with the null
            // count of the version 3 path the total stays null.
            Integer totalItemsCount = pendingItemsCount == null ? null : objects.size() + pendingItemsCount;
            RestoServiceLocator.get(TerminalStateManager.class).fireImportResult(e, totalItemsCount);
            // Catching Throwable means errors as well as exceptions are reported before they reach
            // the caller.
            throw e;
        }
    }

    /**
     * Импортирует данные; если заказ попал в закрытый период, повторяет импорт с заказами, загруженными из БД.
     */
    private static void importFrontDataWithDbCheck(@NotNull List<?> objects) {
        // The first attempt passes no stored orders. If it throws OrderInClosedPeriodException,
        // the exception loads the orders from the database and the import runs a second time with
        // them; a second such exception is not caught. Each attempt starts with fresh side lists,
        // since importFrontDataImpl creates them.
        try {
            importFrontDataImpl(objects, null);
        } catch (OrderInClosedPeriodException e) {
            importFrontDataImpl(objects, e.loadOrdersFromDb());
        }
    }

    /**
     * Converts the raw objects into cached entities and applies them in one transaction. After it,
     * the method flushes, reconciles deliveries and related data, recalculates incentives and
     * Egais events, and flushes again. The side lists are filled during conversion but read only
     * after the transaction has finished.
     */
    private static void importFrontDataImpl(@NotNull List<?> objects, @Nullable Collection<OrderPaymentEvent> ordersLoadedFromDb) {
        List<CloseSessionEvent> affectedSessions = new ArrayList<>();
        // Insertion-ordered and free of duplicates, so each source rar id is recalculated once, in
        // the order it first appeared in the batch.
        Set<String> affectedFsRarIds = new LinkedHashSet<>();
        List<Delivery> deliveries = new ArrayList<>();
        List<CustomerOpinion> opinions = new ArrayList<>();
        List<Customer> customers = new ArrayList<>();
        List<Street> streets = new ArrayList<>();

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Заполняем список ошибок импорта для дальнейшего контроля
        try (
                final FrontRequestExceptionContext exceptionContext = new FrontRequestExceptionContext()
        ) {
            // Conversion and dispatch share this one transaction. The exception context opened
            // above lives for the whole call; tryRecalculateIncentive reads
            // DuplicateOrderIdException entries from it, and try-with-resources closes it whether
            // the call ends normally or by exception.
            em.runTransacted(() -> {
                List<CachedEntity> entities = new ArrayList<>();
                // Three input shapes are accepted: a null element becomes a null entity, a ByValue
                // contributes its wrapped value, and an EntitiesUpdateItem is read into an entity.
                // Any other type throws, and forEachInBatch attaches the failing element's
                // position to the exception.
                forEachInBatch(objects, "importFrontDataImpl", o -> {
                    CachedEntity entity;
                    if (o == null)
                        entity = null;
                    else if (o instanceof ByValue) {
                        ByValue byValue = (ByValue) o;
                        entity = (CachedEntity) byValue.value();
                    } else if (o instanceof EntitiesUpdateItem) {
                        EntitiesUpdateItem item = (EntitiesUpdateItem) o;
                        // A fresh strict conversion context bound to the entity manager is built
                        // for each item, and reading uses the by-value persisted cutoff strategy.
                        UpdatableConversionContext context = new StrictConversionContext(em);
                        entity = item.readEntity(context, item.getEntityClass(), EntitiesCutoffStrategies.getByValuePersistedEntityStrategy());
                    } else {
                        throw RestoException.format("Unsupported type of arguments: %s", o.getClass());
                    }
                    // Every converted entity goes into the main list, deliveries, opinions,
                    // customers and streets included; the dispatch branches of
                    // processEntitiesFirst for those four types do nothing, and processDeliveries
                    // handles them after the transaction.
                    entities.add(entity);
                    // For an Egais event only its source rar id is collected here; the event
                    // itself still travels through the main list.
                    if (entity instanceof EgaisEventBase)
                        affectedFsRarIds.add(((EgaisEventBase) entity).getSourceRarId());
                    else if (entity instanceof Delivery)
                        deliveries.add((Delivery) entity);
                    else if (entity instanceof CustomerOpinion)
                        opinions.add((CustomerOpinion) entity);
                    else if (entity instanceof Customer)
                        customers.add((Customer) entity);
                    else if (entity instanceof Street)
                        streets.add((Street) entity);
                });

                // Runs in the same transaction as conversion and fills affectedSessions, which is
                // read only after the transaction ends.
                doImportFrontData(entities, affectedSessions, exceptionContext, ordersLoadedFromDb);
            });

            // Pushes the pending entity writes of the import transaction to the database before
            // the follow-up steps, which open their own transactions and load data through DAOs.
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();


            // Order of the follow-up steps: deliveries and related data first, then incentives for
            // the sessions found by doImportFrontData, then Egais events; the closing flush pushes
            // the writes these steps made.
            processDeliveries(deliveries, opinions, customers, streets);
            tryRecalculateIncentive(affectedSessions, exceptionContext);

            recalculateEgais(affectedFsRarIds);
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
        }
    }

    /**
     * Applies a batch of converted entities; callers run it inside a transaction, and the executor
     * context must be active or the assertion fails. Steps in order: validate order sales data,
     * dispatch each entity, close requested cafe sessions, process queued writeoffs, notify close
     * listeners, and append the CloseSessionEvents of every touched session to affectedSessions.
     */
    @Transactional
    private static void doImportFrontData(@NotNull List<CachedEntity> entities, @NotNull Collection<CloseSessionEvent> affectedSessions,
                                          @Nullable FrontRequestExceptionContext exceptionContext,
                                          @Nullable Collection<OrderPaymentEvent> ordersLoadedFromDb) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // Close requests are only collected while entities are dispatched and acted on after the
        // whole batch, so closing a session sees the sales of the same batch already handled.
        Collection<CafeSessionCloseInfoContainer> sessionsToClose = new ArrayList<>();

        // Writeoff queues for this batch: sale handlers add sale and payment events to the session
        // writeoff, and stock writeoff events go to the product stock writeoff.
        DocumentProcessingState documentProcessing = new DocumentProcessingState();
        // The validator receives the orders loaded from the database, which are null on a first
        // attempt from importFrontDataWithDbCheck and performUpdate.
        new OrderSalesDataContainerValidator(entities, documentProcessing, exceptionContext, ordersLoadedFromDb).validate();

        // Department of this server's hierarchy; processEntitiesFirst assigns it to departmentable
        // entities that arrive without one.
        DepartmentEntity currentDepartment = CorporationService.getRMSCorporatedHierarchy().getDepartment();

        processEntitiesFirst(entities, documentProcessing, currentDepartment, sessionsToClose);

        // Ids of sessions closed by this batch, for the listeners; a set, so a session closed
        // twice in one batch is reported once.
        Set<Guid> closedSessionsIds = new HashSet<>();
        for (CafeSessionCloseInfoContainer sessionCloseInfo : sessionsToClose) {
            closeCafeSession(sessionCloseInfo);
            closedSessionsIds.add(sessionCloseInfo.getSessionId());
        }

        // Списания продаж обрабатываются сразу только при обработке продаж в реальном времени
        if (isFrontRealtimeSalesProcessing()) {
            documentProcessing.sessionWriteoff().process();
        }

        // Stock writeoffs queued by processServerEvent are processed on every call, whatever the
        // realtime setting.
        documentProcessing.productStockWriteoff().process();

        // Listeners run after the writeoffs, and only when this batch closed at least one session.
        processClosedSessions(closedSessionsIds);
        // Session ids come from closed session events, from the orders of deliveries and from
        // session-bound entities; their stored CloseSessionEvents feed the incentive recalculation
        // that follows the transaction.
        Set<Guid> sessionIds = collectAffectedSessionIds(entities);
        CloseSessionEventsDao cseDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        Collection<CloseSessionEvent> closeSessionEvents = cseDao.getBySessionIds(sessionIds);
        affectedSessions.addAll(closeSessionEvents);
    }

    /**
     * Recalculates incentive payments for the given sessions. With online calculation off, open
     * sessions are dropped first: of three sessions with one closed, only that one reaches
     * prepareData. Reassigning the parameter leaves the caller's list unchanged.
     */
    private static void recalculateIncentive(List<CloseSessionEvent> affectedSessions) {
        if (affectedSessions.isEmpty()) {
            return;
        }
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        boolean onLineRecalculation = restoProperties.isOnlineSalesPercentCalculation();
        if (!onLineRecalculation) {
            affectedSessions = affectedSessions.stream()
                    .filter(closeSessionEvent -> closeSessionEvent.isClosed())
                    .collect(Collectors.toList());
        }
        IncentiveCalculation incentiveCalculation = RestoServiceLocator.get(IncentiveCalculation.class);
        IncentiveCalculation.PreparedData preparedData = incentiveCalculation.prepareData(
                null, null, affectedSessions, null, null, true);

        // The covering interval spans the dates of the sessions prepareData kept; its start and
        // end bound the calculation below.
        DateInterval coveringInterval = DateUtils.findCoveringInterval(new ArrayList<>(preparedData.getAffectedSessions()));
        // No session to recalculate (only open sessions, or no program takes them): nothing to calculate.
        if (coveringInterval == null) {
            return;
        }

        // Payment lookup, filtering and calculation share one transaction; existing program
        // payments are narrowed to the deletable ones before calculate receives them.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            Set<IncentivePayment> programPayments = incentiveCalculation.findProgramPayments(
                    preparedData, preparedData.getWorkingEmployees());
            programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);
            incentiveCalculation.calculate(preparedData.getData(), preparedData.getWorkingEmployees(),
                    programPayments, coveringInterval.getDateFrom(), coveringInterval.getDateTo());
        });
    }

    /**
     * Обрабатывает события ЕГАИС для каждого затронутого FSRAR ID в отдельной транзакции.
     */
    private static void recalculateEgais(@NotNull Set<String> affectedFsRarIds) {
        // For each id, unseal events are processed before sale events, each call in its own nested
        // runTransacted. A RuntimeException for one id is logged and the loop goes on to the next
        // id, all inside one outer transaction.
        if (affectedFsRarIds.isEmpty()) {
            return;
        }
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            for (String fsRarId : affectedFsRarIds) {
                try {
                    RestoServiceLocator.get(EntityManager.class).runTransacted(() -> RestoServiceLocator
                            .get(EgaisUnsealEventProcessingFactory.class)
                            .processAll(fsRarId));

                    RestoServiceLocator.get(EntityManager.class).runTransacted(() -> RestoServiceLocator.get(EgaisSaleEventProcessingFactory.class)
                            .processAll(fsRarId));
                } catch (RuntimeException e) {
                    LOG.warn.format(e, "Error while processing iikoFront events");
                }
            }
        });
    }

    /**
     * Определяет дату, к которой относится данный сеанс
     *
     * @param sessionId
     *            идентификатор сеанса
     * @return операционная дата сессии
     */
    @NotNull
    private static Date getSessionOperationalDay(@NotNull Guid sessionId) {
        // The day comes from the stored CloseSessionEvent, so events of one session share the
        // session's operational day; an unknown session id throws from getSession.
        return getSession(sessionId).getDate();
    }

    @NotNull
    private static CloseSessionEvent getSession(@NotNull Guid sessionId) {
        // Throws instead of returning null, so callers use the date and point of sale of the
        // result directly.
        CloseSessionEvent session = RestoServiceLocator.get(CloseSessionEventsDao.class).getBySessionId(sessionId);
        if (session==null)
            throw RestoException.format("Session not found by sessionId %s", sessionId);
        return session;
    }

    /**
     * Определяет дату, к которой относится событие
     *
     * @param date дата события
     * @return операционная дата события
     */
    @NotNull
    public static Date calculateOperationalDayForDate(Date date) {
        // Time of day and calendar day come from the same instant in the default time zone; a null
        // date throws here.
        LocalTime openTime = new DateTime(date.getTime()).toLocalTime();
        LocalDate day = new LocalDate(date.getTime());

        // BY_START_TIME moves early times back a day: with a day start of 06:00, an event at 03:00
        // on day D belongs to D-1, while one at 06:00 stays on D. BY_CLOSE_TIME moves late times
        // forward: with a close time of 22:00, events at 22:00 or later on D belong to D+1, while
        // 21:59 stays on D.
        switch (CafeSetup.getCafe().getCafeSessionOperationalDayAdjustmentSetup()) {
            case BY_START_TIME: {
                LocalTime dayStartTime = CafeSetup.getCafe().getBusinessDateSettings().getDayStartTime().toLocalTime();
                if (openTime.isBefore(dayStartTime)) {
                    day = day.minusDays(1);
                }
                break;
            }
            case BY_CLOSE_TIME: {
                LocalTime dayCloseTime = CafeSetup.getCafe().getOperationalDaySettings().getDayCloseTime();
                if (!dayCloseTime.isAfter(openTime)) {
                    day = day.plusDays(1);
                }
                break;
            }
            default:
                // Any other setting value throws instead of falling back to the calendar day.
                throw new EnumNotImplementedException(CafeSetup.getCafe().getCafeSessionOperationalDayAdjustmentSetup());
        }
        // Returns the start of the chosen day, so the time part of the input is dropped.
        return day.toDateTimeAtStartOfDay().toDate();
    }

    /**
     * Обработка пользовательских событий iikoFront: проставляет операционный день
     * и сохраняет событие
     *
     * @param event событие
     */
    private static void processFrontEvent(UserEvent event) {
        // Only an event that already carries an operDay attribute gets it overwritten with the
        // computed day; events without that attribute are saved without one.
        UserEventAttribute operDayAttribute = event.getAttribute("operDay");
        if (operDayAttribute != null) {
            event.setAttribute("operDay", calculateOperationalDayForDate(event.getDate()));
        }
        // Attribute dates are fixed after the operational day is set, and only then is the event
        // merged.
        event.fixAttributeDates();
        event.mergeSaveOrUpdate();
    }

    /**
     * Обработка приходящих серверных событий
     *
     * @param event событие
     */
    private static void processServerEvent(RestoEvent event, DocumentProcessingState documentProcessingState) {
        // updating() runs first on every server event. Sale and stock events are saved inside
        // their own branch and return early; Egais events that predate the client period or
        // already exist return without any save; every other path reaches the shared merge at the
        // end.
        event.updating();
        if (event instanceof ItemSaleEvent){
            ItemSaleEvent itemSaleEvent = (ItemSaleEvent) event;
            processSaleEvent(itemSaleEvent, documentProcessingState);
            return;
        }

        else if (event instanceof ProductStockEvent) {
            ProductStockEvent productStockEvent = (ProductStockEvent) event;

            // Stock events get their operational day from their creation date, not from a session.
            productStockEvent.setDate(calculateOperationalDayForDate(productStockEvent.getDateCreated()));

            productStockEvent.mergeSaveOrUpdate();

            // Списания добавляем в очередь на обработку
            if (productStockEvent instanceof ProductStockWriteoffEvent) {
                ProductStockWriteoffEvent productStockWriteoffEvent = (ProductStockWriteoffEvent) productStockEvent;
                documentProcessingState.productStockWriteoff().add(productStockWriteoffEvent);
            }
            return;
        }

        else if (event instanceof CloseSessionEvent)
            processCloseSessionEvent((CloseSessionEvent) event);

        else if (event instanceof OrderPaymentEvent) {
            final OrderPaymentEvent orderPaymentEvent = (OrderPaymentEvent) event;
            // Payment events take the day of their session, then get back the customer kept in
            // OrderCustomerPersistentBuffer for their order, which processEntitiesFirst fills for
            // entities that are both OrderBase and WithCustomer.
            orderPaymentEvent.setDate(getSessionOperationalDay(orderPaymentEvent.getSessionId()));
            OrderCustomerPersistentBuffer.getInstance().restoreOrderCustomer(orderPaymentEvent, false);
        }

        else if (event instanceof UserActionEvent){
            UserActionEvent uaEvent = (UserActionEvent) event;
            // User actions bound to a session take its operational day, except penalty or bonus
            // events and personal session closes, which keep the date they arrived with.
            if (uaEvent.getSession() != null && !(uaEvent instanceof PenaltyOrBonusEvent) && !(uaEvent instanceof PersonalSessionClosedEvent)) {
                uaEvent.setDate(getSessionOperationalDay(uaEvent.getSessionId()));
            }
        }

        else if (event instanceof EgaisEventBase) {
            // Egais events dated before the client period start are dropped, and an event whose id
            // is already stored is never overwritten by a later copy.
            if (event.getDate().before(RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate())) {
                LOG.warn.format("Ignoring egais event before client period start: %s", event);
                return;
            }
            // The lookup uses the event's data class from TypesUtil rather than its runtime class.
            Class cls = TypesUtil.getDataClass(event);
            EgaisEventBase oldEgaisEvent = (EgaisEventBase) RestoServiceLocator.get(EntityManager.class).get(cls, event.getId());
            if (oldEgaisEvent != null) {
                LOG.warn.format("Ignoring front changes to event. New: %s, existing: %s", event, oldEgaisEvent);
                return;
            }
        }

        event.mergeSaveOrUpdate();
        // Personal session closes reach the attendance processor only after the event itself has
        // been merged.
        if (event instanceof PersonalSessionClosedEvent) {
            final PersonalSessionClosedEvent personalSessionClosedEvent = (PersonalSessionClosedEvent) event;
            processAttendanceClose(personalSessionClosedEvent);
        }
    }

    /**
     * Handles one sale: the processed flag mirrors realtime mode so that closeCafeSession later
     * picks up unprocessed sales, the date comes from the session, missing fields are filled, the
     * sale is queued for the session writeoff, and its conception is set before the merge.
     */
    private static void processSaleEvent(ItemSaleEvent itemSaleEvent, DocumentProcessingState documentProcessingState) {
        itemSaleEvent.setProcessed(isFrontRealtimeSalesProcessing());
        itemSaleEvent.setDate(getSessionOperationalDay(itemSaleEvent.getSessionId()));

        // initializing from front back compatibility fields
        ItemSaleEvent.UpgradeHelper.initStoreIfNull(itemSaleEvent);
        ItemSaleEvent.UpgradeHelper.initBoughtFromCashdeskIfNull(itemSaleEvent);
        ItemSaleEvent.UpgradeHelper.correctSignsInDiscountSums(itemSaleEvent);
        // initDiscountAndIncreaseSumsIfNull must run before processDiscountsAndAdditions reads the
        // discount sums; processOrderSalesData keeps that order by calling this method first.
        ItemSaleEvent.UpgradeHelper.initDiscountAndIncreaseSumsIfNull(itemSaleEvent);

        documentProcessingState.sessionWriteoff().add(itemSaleEvent);

        // A sale whose session is not stored only logs an error here and keeps the conception it
        // arrived with.
        updateItemSaleEventConception(itemSaleEvent);
        itemSaleEvent.mergeSaveOrUpdate();
    }

    /**
     * Applies device settings carried by an upgrade container; a missing device only logs a
     * warning. When the device already has settings and the container does not ask to overwrite,
     * the old and new XML are both logged and nothing changes; otherwise the new settings are set
     * on the device.
     */
    private static void processUpgradeDeviceSettingsEvent(@NotNull UpgradeDeviceSettingsContainer event) {
        LOG.info.format("Processing device settings from old front: %s", event);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final AgentDevice agentDevice = em.get(AgentDevice.class, event.getDeviceId());
        if (agentDevice == null) {
            LOG.warn.format("AgentDevice not found by deviceId '%s'", event.getDeviceId());
            return;
        }

        if (!event.getIsOverwriteExisting() && agentDevice.getSettings() != null) {
            LOG.warn.format(
                    "Skipping upgrade, existing settings found for deviceId '%s':%nold value: '%s',%nnew value: '%s'",
                    event.getDeviceId(), XMLConverter.INSTANCE.getXml(agentDevice.getSettings()), XMLConverter.INSTANCE.getXml(event.getSettings())
            );
            return;
        }

        agentDevice.setSettings(event.getSettings());

        LOG.info.format("Saved Settings for deviceId '%s'", event.getDeviceId());
    }

    /**
     * Обработка скидок и надбавок
     *
     * @param ise соответствующее событие продажи (должно быть инициализировано в ItemSaleEvent.UpgradeHelper.initDiscountAndIncreaseSumsIfNull)
     * @param discounts базовые данные (могут быть null и пустыми)
     */
    private static void processDiscountsAndAdditions(@NotNull ItemSaleEvent ise, @Nullable Collection<ItemSaleEventDiscount> discounts) {
        // Rows are synthesized only when none were sent, the event has discount sums and its dish
        // amount is negative; otherwise the given rows are used as they are. A null collection
        // with no synthesis returns without saving; from processOrderSalesData the collection is
        // never null, since Multimap.get returns an empty collection for a missing key.
        Collection<ItemSaleEventDiscount> updatedDiscounts = discounts;

        if ((discounts == null || discounts.isEmpty())
                && ise.getDiscountSums() != null &&!(ise.getDiscountSums().getSums().isEmpty())
                && DecimalUtils.isNotNullAndNegative(ise.getDishAmount()))
        {
            updatedDiscounts = new ArrayList<>();

            for (Map.Entry<DiscountType, BigDecimal> entry : ise.getDiscountSums().getSums().entrySet()) {
                final DiscountType discountType = entry.getKey();
                final BigDecimal sum = entry.getValue();

                final boolean isDiscount;
                // For card types a zero sum counts as a discount unless the type is an increase,
                // and a nonzero sum counts as a discount when it is negative; other types decide
                // by isDiscount.
                if (discountType instanceof DiscountCardType) {
                    isDiscount = DecimalUtils.isZero(sum) ? !discountType.isIncrease() : DecimalUtils.isNotNullAndNegative(sum);
                } else {
                    isDiscount = discountType.isDiscount();
                }

                // The stored sum is always zero or negative: 15 becomes -15, -15 stays -15, and 0
                // stays 0.
                updatedDiscounts.add(new ItemSaleEventDiscount(ise,
                        Guid.next(), discountType, (DecimalUtils.isNotNullAndNegative(sum) ? sum : sum.negate()),
                        ise.getAmount(), isDiscount, 0));
            }
        }
        if (updatedDiscounts == null) {
            return;
        }

        for (ItemSaleEventDiscount discount : updatedDiscounts) {
            // Each row takes the sale event's date, which processSaleEvent has already set to the
            // session's operational day.
            discount.setItemSaleEventDate(ise.getDate());
            discount.mergeSaveOrUpdate();
        }
    }

    /**
     * A new session gets its operational day from its open date; an already stored session keeps
     * its stored day, so later updates never move it to another day. The conception follows the
     * same rule in updateSessionConception.
     */
    private static void processCloseSessionEvent(@NotNull CloseSessionEvent event) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Processing CloseSessionEvent id=%s, session=%s", event.getId(), event.getSession()));
        }

        CloseSessionEvent savedSession = RestoServiceLocator.get(EntityManager.class).get(CloseSessionEvent.class,
                event.getId());
        if (savedSession == null) {
            LOG.debug("CloseSessionEvent is new");
            event.setDate(calculateOperationalDayForDate(event.getOpenDate()));
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Saved CloseSessionEvent exists with session=%s", savedSession.getSession()));
            }
            event.setDate(savedSession.getDate());
        }
        updateSessionConception(event);
    }

    private static void updateSessionConception(CloseSessionEvent closeEvent) {
        // The session is looked up again by id; a stored one keeps its stored conception, and a
        // new one takes its point of sale's conception, or null when no point of sale is set.
        CloseSessionEvent existingEvent = RestoServiceLocator.get(EntityManager.class).get(CloseSessionEvent.class, closeEvent.getId());
        if (existingEvent == null) {
            Conception conception = getSessionPosConception(closeEvent);
            closeEvent.setConception(conception);
        } else {
            closeEvent.setConception(existingEvent.getConception());
        }
    }

    /**
     * Returns null and logs an error when the session has no point of sale; callers store that
     * null as the conception.
     */
    @Nullable
    private static Conception getSessionPosConception(CloseSessionEvent closeEvent) {
        PointOfSale pointOfSale = closeEvent.getPointOfSale();
        if (pointOfSale == null) {
            LOG.error.format("PointOfSale is not specified for CloseSessionEvent with id %s", closeEvent.getId());
            return null;
        }
        return pointOfSale.getConception();
    }

    private static void updateItemSaleEventConception(@NotNull ItemSaleEvent saleEvent) {
        CloseSessionEventsDao dao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        CloseSessionEvent session = dao.getBySessionId(saleEvent.getSessionId());
        if (session == null) {
            LOG.error.format("CloseSessionEvent not found by session id %s", saleEvent.getSessionId());
            return;
        }
        saleEvent.setConception(getSaleEventConception(session, saleEvent));
    }

    /**
     * A conception from the sale's document processor overrides the session's; with no processor,
     * or a processor without a conception, the session's is used. Example: session conception A
     * with processor conception B gives B.
     */
    @Nullable
    private static Conception getSaleEventConception(@NotNull CloseSessionEvent session, @NotNull ItemSaleEvent saleEvent) {
        Conception conception = session.getConception();

        DocumentProcessor<?, ?, ?, ?> documentProcessor = saleEvent.getDocumentProcessor();
        if (documentProcessor != null) {
            Conception processorConception = documentProcessor.getConception();
            if (processorConception != null) {
                conception = processorConception;
            }
        }
        return conception;
    }

    /**
     * Creates the attendance entry only when no entry with the creator's id exists; a repeated
     * creator is logged and ignored, so sending it again does not create a second entry.
     */
    private static void processAttendanceOpen(EmployeeAttendanceCreator creator) {
        final Guid attendanceId = creator.getId();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        EmployeeAttendanceEntry attendance = entityManager.get(EmployeeAttendanceEntry.class, attendanceId);
        if (attendance == null) {
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            // The start date is rounded by EmployeeAttendanceEntry.roundDate, and the department
            // is this server's department from ReplicationDao.
            attendance = new EmployeeAttendanceEntry(EmployeeAttendanceEntry.roundDate(creator.getDate()),
                creator.getEmployee(), creator.getRole(), dao.getRmsDepartment());
            EmployeeHelper.restoreSalaryDepartment(attendance);

            // Reusing the creator's id is what lets the lookup above recognise a repeat.
            attendance.setId(creator.getId());
            // The default attendance type is chosen for the span from the rounded start to the
            // same moment one day later.
            Date from = attendance.getDateFrom();
            Date to = DateUtils.toDate(DateUtils.toLocalDateTime(from).plusDays(1L));
            attendance.setAttendanceType(EmployeesService.getDefaultAttendanceTypeFor(from, to,
                    attendance.getEmployee()));
            attendance.save();

        } else {
            LOG.warn.format("Ignoring received duplicate event: %s for existing %s", creator, attendance);
        }
    }

    /**
     * Handles one order: its payment event is queued for the session writeoff and saved through
     * processServerEvent, each sale is handled and its discount rows saved, and finally the
     * payments are processed unless they belong to a delivery paid by a counteragent.
     */
    private static void processOrderSalesData(OrderSalesDataContainer orderSalesDataContainer, DocumentProcessingState documentProcessingState) {

        OrderSalesData salesData = orderSalesDataContainer.getOrderSalesData();
        OrderPaymentEvent orderPaymentEvent = salesData.getPaymentEvent();

        documentProcessingState.sessionWriteoff().add(orderPaymentEvent);

        // Groups discount rows by their sale event id; Multimaps.index throws if any row or its
        // sale event id is null.
        Multimap<Guid, ItemSaleEventDiscount> discountMultimap
                = Multimaps.index(salesData.getDiscountsAndAdditions(), discount -> discount.getItemSaleEventId());

        processServerEvent(orderPaymentEvent, documentProcessingState);
        for (ItemSaleEvent event : salesData.getItems()) {
            processSaleEvent(event, documentProcessingState);
            processDiscountsAndAdditions(event, discountMultimap.get(event.getId()));
        }

        if (canProcessTransactions(salesData)) {
            for (OrderPaymentTransaction orderPaymentTransaction : salesData.getPayments()) {
                processTransaction(orderPaymentTransaction);
            }
        }
    }

    /**
     * Payments of a delivery paid by a counteragent are left to the outgoing invoice processor and
     * skipped here, with an info log.
     */
    private static boolean canProcessTransactions(OrderSalesData salesData) {
        if (isDeliveryWithCounteragentPayment(salesData)) {
            final OrderPaymentEvent orderPaymentEvent = salesData.getPaymentEvent();
            LOG.info(String.format("Can't proccess transactions for OrderPaymentEvent with id=%s, because " +
                            "it will be processed inside OutgoingInvoiceDocumentProcessor",
                    orderPaymentEvent.getId()
            ));
            return false;
        }
        return true;
    }

    /**
     * All conditions must hold: a delivery order, exactly one payment, a writeoff payment type
     * that is a credit type used in delivery for counteragents with an outgoing invoice processor,
     * and that single payment being a credit order transaction. Any failing condition returns
     * false, and the payments are then processed as usual.
     */
    private static boolean isDeliveryWithCounteragentPayment(OrderSalesData salesData) {
        final OrderPaymentEvent orderPaymentEvent = salesData.getPaymentEvent();

        if (!orderPaymentEvent.isDelivery()) {
            return false;
        }
        if (salesData.getPayments().size() != 1) {
            return false;
        }
        PaymentType writeoffPaymentType = orderPaymentEvent.getWriteoffPaymentType();
        if (writeoffPaymentType == null) {
            return false;
        }
        if (!(writeoffPaymentType instanceof CreditPaymentType)) {
            return false;
        }
        final CreditPaymentType creditPaymentType = (CreditPaymentType) writeoffPaymentType;
        if (!creditPaymentType.isUseInDeliveryForCounteragents()) {
            return false;
        }
        if (!(creditPaymentType.getDocumentProcessor() instanceof OutgoingInvoiceDocumentProcessor)) {
            return false;
        }

        if (!(salesData.getPayments().get(0) instanceof CreditOrderTransaction)) {
            return false;
        }
        return true;
    }

    /**
     * For a closed reserve, the paid sum is the total of the banquet items' dish discount sums,
     * e.g. items of 100 and 250.50 give 350.50, and the item list is then emptied before the
     * merge. Other statuses keep their items and paid sum. The customer's revision is bumped in
     * every case.
     */
    private static void processReserve(Reserve reserve) {
        if (reserve.getStatus() == ReserveStatus.CLOSED) {
            BigDecimal finalSum = BigDecimal.ZERO;

            for (BanquetSaleItem saleItem : reserve.getBanquetSaleItems()) {

                finalSum = finalSum.add(saleItem.getDishDiscountSum());
            }

            reserve.setPayedSum(finalSum);
            reserve.getBanquetSaleItems().clear();
        }

        reserve.getCustomer().bumpRevision();
        reserve.mergeSaveOrUpdate();
    }

    private static void processTransaction(AccountingTransaction transaction) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // With the constraint check enabled, a type that is not front-adjusted, or is deprecated,
        // throws, which aborts the whole batch.
        if (restoProperties.isAccountingTransactionCheckConstraintsViolating()
                && (!transaction.getType().isFrontAdjusted() || transaction.getType().isDeprecated()))
            throw RestoException.format("Attempt to process not FRONT transaction type via iikoFront (type id(name) = %s(%s), transaction id = %s)",
                    transaction.getType().getId(), transaction.getType(), transaction.getId());
        // Session-bound transactions take the session's operational day, and a missing conception
        // is filled from the session's point of sale; an unknown session id throws.
        if (transaction.getSessionId() != null) {
            final CloseSessionEvent session = getSession(transaction.getSessionId());
            transaction.setDate(session.getDate());

            if (transaction.getConception() == null) {
                transaction.setConception(getSessionPosConception(session));
            }
        }
        // The secondary date falls back to the creation date when only that is known.
        if (transaction.getDateSecondary() == null && transaction.getCreatedInfo() != null) {
            transaction.setDateSecondary(transaction.getCreatedInfo().getDate());
        }

        
        TransactionType type = transaction.getType();
        // Card transactions and prepays, but not closed prepays or their returns, may be
        // redirected to the non-cash account. The payment type is first unwrapped to its base; a
        // non-cash type qualifies when its card type name is one of the known names, matched
        // case-insensitively, or when it is a voucher type. All other transactions keep the
        // account they arrived with.
        if (type != TransactionType.PREPAY_CLOSED && type != TransactionType.PREPAY_CLOSED_RETURN &&
                (transaction instanceof CardOrderTransaction || type == TransactionType.PREPAY || type == TransactionType.PREPAY_RETURN)) {
            OrderPaymentTransaction orderPaymentTransaction = (OrderPaymentTransaction) transaction;
            final PaymentType paymentType = getNotConfigurablePaymentType(orderPaymentTransaction.getPaymentType());
            if (paymentType instanceof NonCashPaymentType) {
                final NonCashPaymentType nonCashPaymentType  =  (NonCashPaymentType) paymentType;
                final String cardTypeNameUpperCased = STRING_UPPERCASE_ROOT.apply(nonCashPaymentType.getCardTypeName());

                //для известных безналичных карт и ваучеров пишем на безналичный счет
                if ( NON_CASH_CARDS.contains(cardTypeNameUpperCased) ||
                        nonCashPaymentType instanceof VoucherPaymentType ) {
                    transaction.setAccountTo(CafeSetup.getCafe().getChartOfAccounts().getNonCash());
                }
            }
        }
        transaction.mergeSaveOrUpdate();
    }

    /**
     * Walks the chain of configurable payment types down to the first base type that is not
     * configurable; a non-configurable or null input is returned as is.
     */
    private static PaymentType getNotConfigurablePaymentType(PaymentType transactionPaymentType) {
        PaymentType result = transactionPaymentType;
        while ( result instanceof  ConfigurablePaymentType ) {
            result = ((ConfigurablePaymentType) result).getBasePaymentType();
        }
        return result;
    }

    /**
     * <b>Обновляет сущности в БД</b>, возвращает <code>true</code> в случае
     * успеха. Всегда вызывает {@link #processEntitiesFirst}.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean performBatchUpdate(@Arg("update") List<CachedEntity> update) {
        return performUpdate(update, true);
    }

    /**
     * Null input returns true at once. Customers are saved first and removed from the list, so the
     * list must be mutable. doImportFrontData then runs in a transaction, repeated once with
     * stored orders after an OrderInClosedPeriodException, followed by an optional flush and the
     * incentive recalculation. The result is true whenever the method returns; failures surface as
     * exceptions. This path has no delivery or Egais step.
     */
    @VisibleForTesting
    public static boolean performUpdate(List<CachedEntity> update, boolean flushOnImport) {
        if (update == null)
            return true;
        saveCustomers(update);

        List<CloseSessionEvent> affectedSessions = new ArrayList<>();

        try (
                final FrontRequestExceptionContext exceptionContext = new FrontRequestExceptionContext()
        ) {
            try {
                RestoServiceLocator.get(EntityManager.class)
                    .runTransacted(() -> doImportFrontData(update, affectedSessions, exceptionContext, null));
            } catch (OrderInClosedPeriodException e) {
                Collection<OrderPaymentEvent> ordersLoadedFromDb = e.loadOrdersFromDb();
                RestoServiceLocator.get(EntityManager.class)
                    .runTransacted(() -> doImportFrontData(update, affectedSessions, exceptionContext, ordersLoadedFromDb));
            }
            if (flushOnImport) {
                RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
            }
            tryRecalculateIncentive(affectedSessions, exceptionContext);
        }

        return true;
    }

    /**
     * Runs doImportFrontData directly: no transaction wrapper of its own, no exception context, an
     * empty list of stored orders, and the affected sessions are discarded, so no incentive
     * recalculation follows. The caller must supply the executor context that doImportFrontData
     * asserts.
     */
    public static void performDoImportFrontData(List<CachedEntity> update) {
        doImportFrontData(update, new ArrayList<>(), null,  new ArrayList<>());
    }

    /**
     * On MissingOrderIdException, each collected DuplicateOrderIdException whose new order id
     * equals the missing id is attached as suppressed, and the original exception is rethrown. The
     * exception context must be non-null here; both callers pass one.
     */
    private static void tryRecalculateIncentive(List<CloseSessionEvent> affectedSessions, FrontRequestExceptionContext exceptionContext) {
        try {
            recalculateIncentive(affectedSessions);
        } catch (MissingOrderIdException e) {
            Collection<DuplicateOrderIdException> importErrors = exceptionContext.getExceptionsByType(DuplicateOrderIdException.class);
            //прикрепляем дубли заказа как источник ошибки отсутствия заказа при перерасчете
            for (DuplicateOrderIdException duplicateOrderIdException : importErrors) {
                if (duplicateOrderIdException.getNewOrderId().equals(e.getOrderId())) {
                    e.addSuppressed(duplicateOrderIdException);
                }
            }
            throw e;
        }
    }

    /**
     * Customers removed from the batch here never reach processEntitiesFirst, whose Customer
     * branch would do nothing with them; each is saved through CustomerService instead.
     */
    private static void saveCustomers(Collection<CachedEntity> update) {
        //сохраняем клиентов сразу, до прочих сущностей
        List<Customer> customers = new ArrayList<>();
        for (CachedEntity entity : update) {
            if (entity instanceof Customer) {
                customers.add((Customer) entity);
            }
        }


        update.removeAll(customers);

        for (Customer customer : customers) {
            CustomerService.saveCustomer(customer);
        }
    }

    private static void cleanSessionIncentivePayments(List<? extends CachedEntity> update, Collection<CloseSessionEvent> sessionEvents) {
        Set<Guid> affectedSessionIds = collectAffectedSessionIds(update);

        CloseSessionEventsDao closeSessionEventsDao = RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                RestoServiceLocator.get(CloseSessionEventsDao.class));
        Collection<CloseSessionEvent> affectedSessions = closeSessionEventsDao.getBySessionIds(affectedSessionIds);

        sessionEvents.addAll(affectedSessions);

        IncentiveProgramService incentiveProgramService = RestoServiceLocator.get(IncentiveProgramService.class);
        List<CloseSessionEvent> closeSessionEvents = new ArrayList<>(affectedSessions);
        incentiveProgramService.cleanupPayments(closeSessionEvents);

    }

    /**
     * A closed CloseSessionEvent adds its session's id, while an open one adds nothing even if it
     * is also a SessionBase, because its branch comes first. A Delivery adds the session of its
     * stored order, and any other SessionBase adds its own session id when it is set.
     */
    private static Set<Guid> collectAffectedSessionIds(List<?> update) {
        Set<Guid> affectedSessionIds = new HashSet<>();
        OrderPaymentEventsDao orderDao = RestoServiceLocator.get(OrderPaymentEventsDao.class);

        forEachInBatch(update, "collectAffectedSessionIds", entity -> {
            if (entity instanceof CloseSessionEvent) {
                CloseSessionEvent closeSessionEvent = (CloseSessionEvent) entity;
                if (closeSessionEvent.isClosed()) {
                    CafeSessionProperties session = closeSessionEvent.getSession();
                    if (session != null) {
                        affectedSessionIds.add(session.getId());
                    }
                }
            } else if (entity instanceof Delivery) {
                Delivery delivery = (Delivery) entity;
                OrderPaymentEvent orderPaymentEvent = orderDao.getByOrderId(delivery.getOrderId());
                if (orderPaymentEvent != null) // заказ может быть не найден
                    affectedSessionIds.add(orderPaymentEvent.getSessionId());
            } else if (entity instanceof SessionBase) {
                Guid sessionId = ((SessionBase) entity).getSessionId();
                if (sessionId != null) {
                    affectedSessionIds.add(sessionId);
                }
            }
        });
        return affectedSessionIds;
    }

    /**
     * Listeners run in registration order; an exception from one stops the rest and propagates
     * into the import.
     */
    private static void processClosedSessions(@NotNull Collection<Guid> closedSessionsIds) {
        if (!closedSessionsIds.isEmpty()) {
            for (SessionsCloseListener listener : SESSIONS_CLOSE_LISTENERS) {
                listener.onSessionsClosed(closedSessionsIds);
            }
        }
    }

    /**
     * Before dispatch, each entity gets two shared steps: a missing department is filled with the
     * current one, and the customer of an order that is WithCustomer is buffered by order id for
     * restoreOrderCustomer. Branch order matters, since an entity matching several types is
     * handled only by the first match. Session close requests are only collected, and an
     * unsupported type throws with its batch position attached.
     */
    private static void processEntitiesFirst(List<? extends CachedEntity> update, DocumentProcessingState documentProcessingState, DepartmentEntity currentDepartment, Collection<CafeSessionCloseInfoContainer> sessionsToClose) {
        forEachInBatch(update, "processEntitiesFirst", entity -> {
            if (entity instanceof DepartmentableEntity) {
                DepartmentableEntity departmentable = (DepartmentableEntity) entity;
                if (departmentable.getDepartment() == null)
                    departmentable.setDepartment(currentDepartment);
            }
            if (entity instanceof OrderBase && entity instanceof WithCustomer) {
                final Guid orderId = ((OrderBase) entity).getOrderId();
                OrderCustomerPersistentBuffer.getInstance().saveOrderCustomer(orderId, (WithCustomer) entity);
            }

            if (entity instanceof UserEvent)
                processFrontEvent((UserEvent) entity);
            else if (entity instanceof AccountingTransaction)
                processTransaction((AccountingTransaction) entity);
            else if (entity instanceof RestoEvent)
                processServerEvent((RestoEvent) entity, documentProcessingState);
            else if (entity instanceof OrderSalesDataContainer)
                processOrderSalesData((OrderSalesDataContainer) entity, documentProcessingState);
            else if (entity instanceof UpgradeDeviceSettingsContainer)
                processUpgradeDeviceSettingsEvent((UpgradeDeviceSettingsContainer) entity);
            else if (entity instanceof FrontBalanceSetter)
                processFrontBalance((FrontBalanceSetter) entity);
            else if (entity instanceof ObjectCreatorEntity)
                createEntity((ObjectCreatorEntity) entity);
            else if (entity instanceof CafeSessionCloseInfoContainer) {
                sessionsToClose.add((CafeSessionCloseInfoContainer) entity);
            }
            // Отзывы, доставки, улицы и клиенты обрабатываются отдельно в processDeliveries
            else if (entity instanceof CustomerOpinion) {
            } else if (entity instanceof Reserve) {
                processReserve((Reserve) entity);
            } else if (entity instanceof ItemCookingEvent) {
                ((ItemCookingEvent) entity).mergeSaveOrUpdate();
            } else if (entity instanceof Delivery) {
            } else if (entity instanceof Street) {
            } else if (entity instanceof Customer) {
            } else if (entity instanceof AbstractDocument) {
                saveDocument((AbstractDocument<?>) entity);
            }
            else
                throw Exceptions.illegalArgument("Unsupported entity type: (%s) - %s", entity.getClass(), entity);
        });
    }

    /**
     * A document with a processor is handed to it as coming from the front; one without becomes
     * NEW. It is then saved with whatever status it now has. An exception from the processor
     * itself is not caught here, and a failure of the fallback save propagates.
     */
    private static void saveDocument(AbstractDocument<?> document) {

        DocumentProcessor processor = getProcessor(document);
        if (processor != null)
            processor.processDocumentFromFront(document);
        else
            document.setStatus(DocumentStatus.NEW);
        try {
            saveDocumentWithStatus(document, document.getStatus());
        }
        catch (Exception e) { // если провести не удалось, сохраняем документ как новый
            LOG.warn.format(e, "Unable to process document. Saving as new: %s", document);
            saveDocumentWithStatus(document, DocumentStatus.NEW);
        }
    }

    /**
     * Saves in its own transaction, inside a store session whose negative balance status is set
     * from the cafe setting first, so the save sees whether sales documents may drive balances
     * negative.
     */
    private static void saveDocumentWithStatus(AbstractDocument<?> document, DocumentStatus status) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(() ->
            StoreSessionTemplate.create().exec(() -> {
                boolean allow = CafeSetup.getCafe().isAllowProcessSalesDocumentsThatBringsToNegativeBalances();
                RestoServiceLocator.get(StoreSessionAccessor.class).get().setNegativeBalancesStatus(allow);
                DocumentService.saveDocumentWithStatus(document, status);
        }));
    }

    /**
     * A fresh processor is created on each call; any document type not listed gets null, and
     * saveDocument then saves the document as NEW.
     */
    @Nullable
    private static DocumentProcessor getProcessor(Document<?> document) {
        switch (document.getType()) {
            case INCOMING_INVENTORY:
                return new IncomingInventoryDocumentProcessor();
            case INTERNAL_TRANSFER:
                return new InternalTransferProcessor();
            case TRANSFORMATION_DOCUMENT:
                return new TransformationDocumentProcessor();
            case PRODUCTION_DOCUMENT:
                return new ProductionDocumentProcessor();
            case WRITEOFF_DOCUMENT:
                return new WriteoffDocumentProcessor();
            case OUTGOING_INVOICE:
                return new OutgoingInvoiceDocumentProcessor();
            case VAT_INVOICE:
                return new VatInvoiceDocumentProcessor();
            default:
                return null;
        }
    }

    /**
     * Writes off the sales a session left unprocessed; a null session id only logs a warning.
     * Unprocessed sales are grouped under their order's payment event, and an order with no
     * payment event throws a NullPointerException naming the order id. Each payment event is
     * queued once, followed by its sales, which are marked processed, and this separate queue is
     * processed at once; with no unprocessed sales nothing runs.
     */
    private static void closeCafeSession(CafeSessionCloseInfoContainer cafeSessionCloseInfoContainer) {
        Guid sessionId = cafeSessionCloseInfoContainer.getSessionId();
        if (sessionId == null) {
            LOG.warn.format("Session id is not specified. Cannot close Session.");
        } else {
            Collection<ItemSaleEvent> saleEvents = RestoServiceLocator.get(LoadedItemSaleEventsDao.class).getNotProcessedBySessionId(sessionId);
            OrderPaymentEventsDao opeDao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
            Multimap<OrderPaymentEvent, ItemSaleEvent> salesMap = Multimaps.index(saleEvents,
                    saleEvent -> Objects.requireNonNull(opeDao.getByOrderId(saleEvent.getOrderId()),
                            String.format("Failed to get OrderPaymentEvent[id=%s]", saleEvent.getOrderId())));

            if (!salesMap.isEmpty()) {
                DocumentProcessingState documentProcessingState = new DocumentProcessingState();
                for (Map.Entry<OrderPaymentEvent, Collection<ItemSaleEvent>> entry : salesMap.asMap().entrySet()) {
                    documentProcessingState.sessionWriteoff().add(entry.getKey());
                    for(ItemSaleEvent saleEvent : entry.getValue()) {
                        saleEvent.setProcessed(true);
                        documentProcessingState.sessionWriteoff().add(saleEvent);
                    }
                }
                documentProcessingState.sessionWriteoff().process();
            }
        }
    }

    /**
     * FRONT_BALANCES builds a FrontBalances only when none exists for the object id;
     * EMPLOYEE_ATTENDANCE and BY_VALUE cast the creator to their subtype before handling it; any
     * other type is ignored.
     */
    private static void createEntity(ObjectCreatorEntity objectCreatorEntity) {
        switch(objectCreatorEntity.getType()) {
            case FRONT_BALANCES:
                final FrontBalances frontBalances = RestoServiceLocator.get(EntityManager.class).get(FrontBalances.class, objectCreatorEntity.getObjectId());
                if (frontBalances == null) {
                    new FrontBalances(objectCreatorEntity.getObjectId());
                }
                break;

            case EMPLOYEE_ATTENDANCE:
                EmployeeAttendanceCreator ecreator = (EmployeeAttendanceCreator) objectCreatorEntity;
                processAttendanceOpen(ecreator);
                break;

            case BY_VALUE:
                final ByValueSaveOrUpdateEntity<?> byValueEntity = (ByValueSaveOrUpdateEntity<?>) objectCreatorEntity;
                byValueEntity.saveOrUpdateWrappedEntity();
                break;
            default:
        }
    }

    private static void processFrontBalance(FrontBalanceSetter frontBalanceSetter) {
        // Amounts are applied to the shared instance from FrontBalances.getInstance, not to one
        // loaded by id.
        FrontBalances.getInstance().setAmount(frontBalanceSetter);
    }

    /**
     * True only when personal sessions are not verified by employee attendances and attendances
     * need no confirmation on session opening; processAttendanceClose passes it to the personal
     * session close processor.
     */
    public static boolean isAutoConfirm() {
        return CafeSetup.getCafe().getCafeSessionSetup().getPersonalSessionsVerificationSetup() != CafeSessionClosePersonalSessionsVerificationSetup.EMPLOYEE_ATTENDANCES &&
                !CafeSetup.getCafe().getCafeSessionSetup().getConfirmEmployeeAttendancesOnSessionOpening();
    }

    /**
     * The id comes from Guid.named over the formatted name and is looked up before anything is
     * created. An existing system returns its external flag and keeps its stored friendly name; a
     * new one is built, saved and returns true.
     */
    @Op
    public static boolean registerPaymentSystem(@Arg("name") String name, @Arg("friendlyName") String friendlyName) {
        final String template = "paymentSystem_%spaymentSystem";

        final Guid paymentSystemId = Guid.named(String.format(template, name));
        PaymentSystem ps = RestoServiceLocator.get(EntityManager.class).get(PaymentSystem.class, paymentSystemId);
        if (ps != null) {
            //Уже зарегистрирована
            LOG.info(String.format("Payment system '%s' id %s already registered.", name, paymentSystemId));
            return ps.isExternal();
        } else {
            //Создать и сохранить платежную систему
            ps = new PaymentSystem(paymentSystemId, name, friendlyName, true);
            ps.save();
            LOG.info(String.format("Payment system '%s' id %s registered successfully.", ps.getName(), ps.getId()));
            return true;
        }
    }

    @Op
    public static void updatePluginSettings(@Arg("settings") Collection<ByValue<PluginSettings>> settings) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Each wrapped settings value is merged through the entity manager; existing settings
        // absent from the collection are left as they are.
        for (ByValue<PluginSettings> settingsByValue : settings) {
            entityManager.mergeSaveOrUpdate(settingsByValue.value());
        }
    }

    /**
     * Отменяет доставки, удалённые при очистке ES.
     *
     * @param deliveries коллекция id доставок, которые необходимо отменить.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = true)
    @UsesDB(write = true)
    public static void cancelDeliveriesOnESClear(@Arg("deliveries") @NotNull Collection<Guid> deliveries) {
        // The cancel cause is fetched strictly by its predefined id. Every delivery cancelled by
        // this call gets the same cancel time, and ids with no stored delivery are skipped.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DeliveryCancelCause cause = em.getStrict(DeliveryCancelCause.class, PredefinedGuids.DELIVERY_CANCEL_CAUSE_ES_DELETED.getId());
        DeliveryDao dao = RestoServiceLocator.get(DeliveryDao.class);
        Date cancelTime = new Date();
        for (Guid id : deliveries) {
            Delivery delivery = dao.tryGetById(id);
            if (delivery != null) {
                delivery.setStatus(DeliveryStatus.CANCELLED);
                delivery.setCancelTime(cancelTime);
                delivery.setDeliveryCancelCause(cause);
                dao.saveOrUpdate(delivery);
            }
        }
    }


    /**
     * Deliveries are processed first, then opinions, which append the stored deliveries they
     * update to the same list; those appended deliveries skip processDelivery because that pass is
     * already over, yet they are saved below. Customers and streets keep only the entries their
     * processing accepts, and saving goes streets, customers, then every delivery.
     */
    private static void processDeliveries(List<Delivery> deliveries, List<CustomerOpinion> opinions, List<Customer> customers, List<Street> streets) {
        // Обработка идёт вне транзакции под блокировкой, сохранение - отдельной транзакцией ниже
        List<Customer> changedCustomers = new ArrayList<>();
        List<Street> changedStreets = new ArrayList<>();

        RestoServiceLocator.get(EntityLockManager.class).execRetry(0L, () ->
            HibernateSession.exec(() -> {

                forEachInList(Delivery.class, deliveries, "processDelivery", delivery -> processDelivery(delivery));
                forEachInList(CustomerOpinion.class, opinions, "processCustomerOpinion", opinion -> processCustomerOpinion(opinion, deliveries));

                forEachInList(Customer.class, customers, "processCustomer", customer -> {
                    if (processCustomer(customer)) {
                        changedCustomers.add(customer);
                    }
                });

                forEachInList(Street.class, streets, "processStreet", street -> {
                    if (processStreet(street)) {
                        changedStreets.add(street);
                    }
                });
        }));

        // The delivery count is taken after opinions have appended deliveries, so it can exceed
        // the number received.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Perform delayed save of %d delivery states, %d customer opinions, %d customers, %d streets",
                    deliveries.size(), opinions.size(), customers.size(), streets.size()));
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            forEachInList(Street.class, changedStreets, "saveStreet", street ->
                    street.mergeSaveOrUpdate());
            forEachInList(Customer.class, changedCustomers, "saveCustomer", customer ->
                    customer.mergeSaveOrUpdate());
            forEachInList(Delivery.class, deliveries, "saveDelivery", delivery ->
                    delivery.mergeSaveOrUpdate());
        });
    }

    /**
     * Returns whether the customer should be saved. A stored customer wins when the incoming one
     * has a global revision that is not newer; an incoming customer without a global revision is
     * accepted. An accepted customer keeps the stored latest survey date, gets a local revision
     * when its revision part is 0, and gets a global revision when it has none.
     */
    private static boolean processCustomer(Customer customer) {
        Customer existingCustomer = RestoServiceLocator.get(CustomerDao.class).getCustomerByIdNullable(customer.getId());
        if (existingCustomer != null) {
            if (!RevisionHelper.hasGlobalRevision(existingCustomer)) {
                LOG.warn.format("Customer must have global revision: %s", existingCustomer);
            }
            if (RevisionHelper.hasGlobalRevision(customer) && !RevisionHelper.isNewerGlobalRevision(existingCustomer, customer)) {
                return false;
            }
            //Дату последней оценки берём из существующего клиента
            if (existingCustomer.getDateLatestSurvey() != null)
                customer.setDateLatestSurvey(existingCustomer.getDateLatestSurvey());
        }

        if (customer.getRevisionPart() == 0)
            RevisionHelper.updateLocalRevision(customer);

        if (!RevisionHelper.hasGlobalRevision(customer))
            RevisionHelper.updateGlobalRevision(customer);
        return true;
    }

    /**
     * Same revision rule as processCustomer, without the survey date: a stored street wins over an
     * incoming global revision that is not newer, and any accepted street gets its missing local
     * or global revision.
     */
    private static boolean processStreet(Street street) {
        Street existingStreet = RestoServiceLocator.get(StreetDao.class).getStreetByIdNullable(street.getId());
        if (existingStreet != null) {
            if (!RevisionHelper.hasGlobalRevision(existingStreet)) {
                LOG.warn.format("Street must have global revision: %s", existingStreet);
            }
            if (RevisionHelper.hasGlobalRevision(street) && !RevisionHelper.isNewerGlobalRevision(existingStreet, street)) {
                return false;
            }
        }
        if (street.getRevisionPart() == 0)
            RevisionHelper.updateLocalRevision(street);

        if (!RevisionHelper.hasGlobalRevision(street))
            RevisionHelper.updateGlobalRevision(street);
        return true;
    }

    /**
     * Applies an opinion only to a stored delivery that is CLOSED; others are ignored. Each mark
     * becomes a survey item response, and averages are taken per survey type and overall: courier
     * marks 4 and 5 give 4.5, a type without marks gets null, and no marks at all leave the
     * overall average null. The delivery's marks and comment are replaced, it joins the save list,
     * and its customer's revision is bumped.
     */
    private static void processCustomerOpinion(CustomerOpinion opinion, Collection<Delivery> deliveries) {
        DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Delivery delivery = deliveryDao.tryGetById(opinion.getDeliveryId());
        if (delivery != null && delivery.getStatus() == DeliveryStatus.CLOSED) {

            List<SurveyItemResponse> newMarks = new ArrayList<>();
            for (Map.Entry<Guid, Integer> mark : opinion.getMarks().entrySet()) {
                SurveyItem surveyItem = em.getStrict(SurveyItem.class, mark.getKey());
                SurveyItemResponse itemResponse = new SurveyItemResponse(Guid.next(), surveyItem, mark.getValue());
                newMarks.add(itemResponse);
            }

            Map<SurveyType, Double> avgMarksBySurveyType = newMarks.stream()
                    .collect(Collectors.groupingBy(SurveyItemResponse::getSurveyItemType,
                            Collectors.averagingDouble(SurveyItemResponse::getMark)));
            delivery.setAvgCourierMark(avgMarksBySurveyType.get(SurveyType.COURIER));
            delivery.setAvgOperatorMark(avgMarksBySurveyType.get(SurveyType.DELIVERY_OPERATOR));
            delivery.setAvgFoodMark(avgMarksBySurveyType.get(SurveyType.DELIVERY_FOOD));

            Double avgMark = newMarks.isEmpty() ? null :
                    newMarks.stream().collect(Collectors.averagingDouble(SurveyItemResponse::getMark));
            delivery.setAvgMark(avgMark);

            delivery.getOpinionMarks().clear();
            delivery.getOpinionMarks().addAll(newMarks);

            delivery.setOpinionComment(opinion.getComment());
            deliveries.add(delivery);

            if (delivery.getCustomer() != null) {
                delivery.getCustomer().bumpRevision();
            }
        }
    }

    /**
     * Prepares an incoming delivery for saving: stored survey results replace whatever it carries,
     * so a resend cannot wipe marks set by processCustomerOpinion. A CLOSED delivery's paid sum is
     * the total of its items' dish discount sums, e.g. 80 and 20 give 100, and the customer's
     * revision is bumped.
     */
    private static void processDelivery(Delivery delivery) {
        DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        Delivery existingDelivery = deliveryDao.tryGetById(delivery.getId());
        // Данные оценки берём из уже сохранённой доставки
        if (existingDelivery != null) {
            delivery.getOpinionMarks().clear();
            delivery.getOpinionMarks().addAll(existingDelivery.getOpinionMarks());
            delivery.setOpinionComment(existingDelivery.getOpinionComment());
            delivery.setAvgMark(existingDelivery.getAvgMark());
            delivery.setAvgCourierMark(existingDelivery.getAvgCourierMark());
            delivery.setAvgOperatorMark(existingDelivery.getAvgOperatorMark());
            delivery.setAvgFoodMark(existingDelivery.getAvgFoodMark());
        }

        if (delivery.getStatus() == DeliveryStatus.CLOSED) {
            BigDecimal finalSum = BigDecimal.ZERO;
            for (DeliverySaleItem saleItem : delivery.getDeliverySaleItems()) {
                finalSum = finalSum.add(saleItem.getDishDiscountSum());
            }
            delivery.setPayedSum(finalSum);
        }

        if (delivery.getCustomer() != null) {
            delivery.getCustomer().bumpRevision();
        }
    }

    private static boolean isFrontRealtimeSalesProcessing() {
        return RestoServiceLocator.get(RestoProperties.class).isFrontRealtimeSalesProcessing();
    }

    /**
     * isAutoConfirm is read from the cafe setup each time a personal session close is processed.
     */
    private static void processAttendanceClose(@NotNull PersonalSessionClosedEvent event) {

        RestoServiceLocator.get(PersonalSessionCloseProcessor.class)
                .process(event, isAutoConfirm());
    }

    /**
     * Выполняет {@code consumer} для каждого {@code object} из {@code update}, при возникновении исключения
     * при выполнении {@code consumer}, добавляет к исключению suppressed исключение с информацией {@code operation} об {@code object} 
     */
    static <T> void forEachInBatch(@NotNull List<T> update, @NotNull String operation, @NotNull Consumer<T> consumer) {
        // The index counts from 1, so a failure on the third object adds a suppressed note ending
        // in i=3; the original RuntimeException is rethrown and processing stops at the first
        // failure.
        int i = 0;
        for (T object : update) {
            ++i;
            try {
                consumer.accept(object);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred while performing '%s' on object %s",
                        e.getClass().getSimpleName(), operation, formatBatchObject(object, i)));
                throw e;
            }
        }
    }

    /**
     * Форматирует {@code object} из батча как {@code index}-тый элемент.
     * @param object объект для форматирования
     * @param index порядковый номер объекта в батче (считается с 1)
     * @return форматированный объект, вида: {@code Class@id,i=index: object.toString()}
     */
    @Nullable
    private static String formatBatchObject(@Nullable Object object, int index) {
        // A null object prints as unknown with its index, an update item formats its own header,
        // and any other object prints its class, its id when it is an entity, the index and its
        // toString.
        if (object == null) {
            return String.format("unknown,i=%d", index);
        } else if (object instanceof EntitiesUpdateItem) {
            return ((EntitiesUpdateItem)object).formatHeader(index);
        } else {
            return String.format("%s@%s,i=%d: %s", object.getClass().getSimpleName(),
                    object instanceof Entity ? ((Entity)object).getId() : null, index, object);
        }
    }

    /**
     * Works like forEachInBatch for typed lists of cached entities, but the note gives the
     * position as k of n, e.g. 2 of 5, plus the entity class and id; a null entity prints nulls in
     * their place.
     */
    private static <T extends CachedEntity> void forEachInList(@NotNull Class<T> cls, @NotNull List<T> entities,
                                                               @NotNull String operation, @NotNull Consumer<T> consumer) {
        int i = 0;
        for (T entity : entities) {
            ++i;
            try {
                consumer.accept(entity);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred while performing '%s' on %s %d of %d %s@%s: %s",
                        e.getClass().getSimpleName(), operation, cls.getSimpleName(), i, entities.size(),
                        entity == null ? null : entity.getClass().getSimpleName(), entity == null ? null : entity.getId(), entity));
                throw e;
            }
        }
    }
}
