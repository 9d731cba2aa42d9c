/*
 * Serves remote operations around the consolidated order, a document kept at one per business day
 * and target department. Field selection reads the production orders, the store balances and any
 * saved consolidated order, and returns flat rows whose real amounts come from that saved order.
 * Saving first deletes every consolidated order on the same business day for the same department,
 * and only then stores the new one. The integrated view groups processed production orders by
 * business day, order blank and department, and rates each group against the number of departments
 * that existed by that day. The linked-documents query collects outgoing invoice and internal
 * transfer ids reachable from the same production orders that field selection uses.
 */
package resto.chain.production;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.employees.dao.UsersDao;
import resto.back.reports.BusinessDateSettings;
import resto.back.store.InternalTransfer;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.StoreService;
import resto.back.store.balance.StoresProductsBalance;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "consolidatedOrder")
public class ConsolidatedOrderService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @UsesDB
    @Nullable
    public static ConsolidatedOrderDocument selectConsolidatedOrder(@Arg("date") Date date,
                                        @Arg("departmentTo") DepartmentEntity departmentTo) {

        // Filters on the target department and on the incoming date falling within the business
        // day of the given date, which is passed as both ends of the range.
        List<ConsolidatedOrderDocument> consolidatedOrderDocumentList = Lists
                .newArrayList(TypedCriteria.forClass(ConsolidatedOrderDocument.class)
                        .addAll(new Criterion[]{ConsolidatedOrderDocument.DEPARTMENT_TO.isEqualTo(departmentTo),
                                ConsolidatedOrderDocument.DATE_INCOMING.satisfies(DateUtils.getBizDaysCriteria(date, date))}
                        ).list());

        // Saving deletes older documents for the same day and department, which keeps this to one
        // result. The assert runs only when assertions are enabled; otherwise the first row is
        // simply returned.
        assert consolidatedOrderDocumentList.size() <= 1;
        // Null means no consolidated order has been saved for that day and department.
        return consolidatedOrderDocumentList.isEmpty() ? null : consolidatedOrderDocumentList.get(0);
    }

    /**
     * Выбрать поля "Сводного заказа"
     * @param date дата
     * @param departmentTo Подразделение
     * @param orderBlankId бланк производственного заказа
     * @return Список полей "Сводного заказа"
     */
    @Op
    @UsesDB
    public static List<ConsolidatedOrderField> selectConsolidatedOrderFields(@Arg("date") Date date,
                                                                             @Arg("departmentTo") DepartmentEntity departmentTo,
                                                                             @Arg("orderBlankId") Guid orderBlankId) {
        // Production orders for this date, department and order blank; the same call feeds the
        // linked-documents query below.
        Collection<ProductionOrderDocument> productionOrderDocumentList
                = ProductionService.getProductionOrders(date, departmentTo, orderBlankId);

        // Остатки
        StoresProductsBalance balance =
                StoreService.getStoresProductsBalance(date);

        // Balances are kept only for the target department's stores, so items held at any other
        // store get a zero remainder below.
        Map<Store, StoreBalance> storeBalances = new HashMap<>();
        for (Store store : CorporationService.getStores(departmentTo)) {
            storeBalances.put(store, balance.getBalance(store));
        }
        List<ConsolidatedOrderField> consolidatedOrderFieldList = new ArrayList<>();
        UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);

        for (ProductionOrderDocument document : productionOrderDocumentList) {
            // Items are copied before sorting so the document's own item list keeps its order.
            // Rows follow item position within each document, while the documents keep the order
            // of the returned collection.
            List<ProductionOrderItem> sortedItems = new ArrayList<>(document.getItems());
            sortedItems.sort(ProductionOrderItem.POSITION_COMPARATOR);
            for (ProductionOrderItem item : sortedItems) {
                Product product = item.getProduct();
                BigDecimal remainder = BigDecimal.ZERO;
                // The remainder stays zero both when the item's store is outside the department
                // and when the map holds a null balance for it.
                if (storeBalances.containsKey(item.getStore())) {
                    StoreBalance storeBalance = storeBalances.get(item.getStore());
                    remainder = storeBalance != null ? storeBalance.getAmount(product) : BigDecimal.ZERO;
                }

                // The document's supplier wins. A supplier is looked up by franchise store id only
                // when the document has none and the item names a franchise store, and that lookup
                // may still yield null.
                User newSupplier = document.getSupplier();
                if (newSupplier == null && item.getFranchiseStoreId() != null) {
                    newSupplier = usersDao.getByFranchiseOuterEntityId(item.getFranchiseStoreId());
                }

                // The constructor throws IllegalArgumentException unless exactly one of the
                // document's store-from and the resolved supplier is set, for example when an
                // order has a source store and a franchise lookup also found a supplier. The real
                // amount starts null, and the item's container id is passed for both container
                // arguments.
                ConsolidatedOrderField field = new ConsolidatedOrderField(document.getId(),
                                                                        document.getStoreFrom(),
                                                                        newSupplier,
                                                                        document.getDepartmentTo(),
                                                                        item.getStore(),
                                                                        product,
                                                                        item.getAmount(),
                                                                        item.getAmountOriginal(),
                                                                        null,
                                                                        remainder,
                                                                        item.getTabName(),
                                                                        item.getTabNum(),
                                                                        item.getContainerId(),

                                                                        item.getComment(),
                                                                        item.getPosition(),
                                                                        item.getContainerId());
                consolidatedOrderFieldList.add(field);
            }
        }

        // Real amounts come from the saved consolidated order for the same date and department;
        // the order blank id plays no part in this lookup.
        ConsolidatedOrderDocument consolidateOrder = ConsolidatedOrderService.selectConsolidatedOrder(date, departmentTo);
        if (consolidateOrder != null) {
            List<ConsolidatedOrderItem> items = consolidateOrder.getItems();
            for (ConsolidatedOrderField field : consolidatedOrderFieldList) {
                // Takes the first item with an equal product and stops. Several rows of one
                // product, for example from two production orders, therefore all get that same
                // amount, and rows whose product has no item keep a null real amount.
                for (ConsolidatedOrderItem item : items) {
                    if (item.getProduct().equals(field.getProduct())) {
                        field.setRealAmount(item.getAmount());
                        break;
                    }
                }
            }
        }

        return consolidatedOrderFieldList;
    }

    /**
     * Сохранение документа "Сводный заказ"
     * @param document документ "Сводный заказ"
     * @param deleteOnly только удалить
     */
    @Op
    public static void saveConsolidatedOrderDocument(@Arg("document") ConsolidatedOrderDocument document,
                                                     @Arg("deleteOnly") boolean deleteOnly) {
        //удаляем все имеющиеся сводные заказы на ту же дату и для того же подразделения.
        //Т.к. может быть только один документ в сутки для подразделения.
        RestoServiceLocator.get(DocumentsDao.class)
                .getDocumentsCopy(ConsolidatedOrderDocument.class,
                        DateUtils.getBizDaysCriteria(document.getBizDay(), document.getBizDay()))
                .forEach(oldDoc -> {
                    // Objects.equals also treats two null departments as equal. Every document on
                    // the business day that matches is deleted before the new document is saved
                    // with processed status under the session user and operation date.
                    if(Objects.equals(oldDoc.getDepartmentTo(), document.getDepartmentTo()))
                        RestoServiceLocator.get(EntityManager.class).delete(ConsolidatedOrderDocument.class, oldDoc.getId(), false);
                });

        //вызвали с deleteonly
        if (deleteOnly)
            return;

        //Сохраняем новый документ
        document.saveWithStatus(DocumentStatus.PROCESSED, TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
    }

    /**
     * Данные для таблицы интегрированного заказа (документы не возвращаются, только агрегаты)
     * @param dateFrom дата с
     * @param dateTo дата по
     * @return список таблицы интегрированного заказа
     */
    @Op
    @UsesDB
    public static List<IntegratedProductionOrder> selectIntegratedOrders(@Arg("dateFrom") Date dateFrom,
                                                                         @Arg("dateTo") Date dateTo,
                                                                         @Arg("dateSettings") @NotNull BusinessDateSettings dateSettings
    ) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Reads every production order whose incoming date falls between the business days of
        // dateFrom and dateTo.
        Collection<ProductionOrderDocument> allOrdersInPeriod = RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(ProductionOrderDocument.class,
                DateUtils.getBizDaysCriteria(dateFrom, dateTo));

        // Keeps processed orders that have a department and groups them by the start of the
        // business day of the incoming date, the order blank id and the department id. For
        // example, two processed orders of one department on the same day and blank form one
        // group, while the same department on another blank forms a second group.
        Map<Triplet<Date, Guid, Guid>, List<ProductionOrderDocument>> byDateBlankExecutor = allOrdersInPeriod.stream()
                .filter(order -> order.getStatus() == DocumentStatus.PROCESSED)
                .filter(order -> order.getDepartment() != null)
                .collect(Collectors.groupingBy(d -> Triplet.with(dateSettings.getStartOfDay(d.getDateIncoming()), d.getOrderBlankId(), Objects.requireNonNull(d.getDepartment()).getId())));


        List<IntegratedProductionOrder> result = Lists.newArrayList();

        // Loaded once outside the loop; each group filters this same collection by its own day.
        Collection<Department> allDepartments = em.getAllNotDeletedCopy(Department.class);
        for (Map.Entry<Triplet<Date, Guid, Guid>, List<ProductionOrderDocument>> e : byDateBlankExecutor.entrySet()) {
            Triplet<Date, Guid, Guid> dateBlankExecutor = e.getKey();
            //по идее, фильтруются заказы за конкретный бизнес-день
            Date bizDateIncoming = dateBlankExecutor.getValue0();
            // Resolves the department whose id is the third part of the group key.
            DepartmentEntity executor = em.getStrict(DepartmentEntity.class, dateBlankExecutor.getValue2());
            Collection<ProductionOrderDocument> allOrders = e.getValue();

            //посчитаем сколько всего точек (на которых можно заказывать) на дату
            BigDecimal allDepartmentsCount = allDepartments.stream()
                    .filter(d -> !dateSettings.getStartOfDay(d.getCreated()).after(bizDateIncoming))
                    .collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));
            // The count covers departments whose creation day is not after the group's day. With
            // departments created on days 1, 3 and 5 and a group on day 3, the count is 2. The
            // status is built from that count and the group's orders.
            ConsolidatedOrderStatus status = ConsolidatedOrderStatus.build(allDepartmentsCount, allOrders);
            // One result per group, carrying the day, the blank id, the department and the
            // computed status.
            result.add(new IntegratedProductionOrder(bizDateIncoming, dateBlankExecutor.getValue1(), executor, status));
        }
        return result;
    }

    /**
     * Получение идентификаторов документов, привязанных к документу сводного заказа
     * @param date дата
     * @param departmentTo подразделение
     * @param orderBlankId бланк производственного заказа
     * @param includeDeleted включать удаленные документы
     * @param processedOnly только в статусе "Проведён"
     * @return мап с привязанными документами
     */
    @Op
    @UsesDB
    public static Map<DocumentType, List<Guid>> getConsolidatedOrderLinkedDocumentsIds(@Arg("date") @NotNull Date date,
                                                                                       @Arg("departmentTo") @NotNull DepartmentEntity departmentTo,
                                                                                       @Arg("orderBlankId") Guid orderBlankId,
                                                                                       @Arg("includeDeleted") boolean includeDeleted,
                                                                                       @Arg("processedOnly") boolean processedOnly) {
        // Both keys are always put, with empty lists when nothing matches, so callers can read
        // either key without a null check.
        Map<DocumentType, List<Guid>> result = new EnumMap<>(DocumentType.class);
        List<Guid> outgoingInvoices = new ArrayList<>();
        List<Guid> internalTransfers = new ArrayList<>();

        Collection<ProductionOrderDocument> productionOrderDocumentList
                = ProductionService.getProductionOrders(date, departmentTo, orderBlankId);
        for(ProductionOrderDocument productionOrderDocument : productionOrderDocumentList) {
            // includeDeleted is passed straight to the linked-document lookup of each production
            // order.
            for (ProductionOrderLinkedDocument linkedDocument : productionOrderDocument.getLinkedDocuments(includeDeleted)) {
                // With processedOnly, any linked document not in processed status is skipped.
                if(processedOnly && linkedDocument.getStatus() != DocumentStatus.PROCESSED) {
                    continue;
                }
                // Only outgoing invoices and internal transfers are collected, and other linked
                // types are dropped. Ids are not deduplicated, so a document linked from two
                // production orders appears twice.
                if(linkedDocument instanceof OutgoingInvoice) {
                    outgoingInvoices.add(((OutgoingInvoice)linkedDocument).getId());
                }
                else if (linkedDocument instanceof InternalTransfer) {
                    internalTransfers.add(((InternalTransfer)linkedDocument).getId());
                }
            }
        }

        result.put(DocumentType.OUTGOING_INVOICE, outgoingInvoices);
        result.put(DocumentType.INTERNAL_TRANSFER, internalTransfers);

        return result;
    }
}
