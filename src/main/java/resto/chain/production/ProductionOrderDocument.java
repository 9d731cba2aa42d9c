/*
 * Models a production order that sends products from a store or supplier to a department or
 * supplier, together with its items. It also holds id references to the internal transfers and
 * outgoing invoices made for it. Each setter except setFranchiseUniqueId brackets its change
 * between updating() and update(). Linked documents are stored only as ids in two join tables and
 * are fetched on demand through DocumentsDao or DocumentService whenever shipment readiness or
 * list-record flags are needed. One franchise id field backs both the original-id and master-id
 * accessors, while the unique id is the entity id itself.
 */
package resto.chain.production;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.store.InternalTransfer;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Store;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.dao.ProductionDao;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.hibernate.type.GuidType;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Заказ продукции для заведений основной сети или для заведений франшизы
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class ProductionOrderDocument extends ProcessableDocument<ProductionOrderItem> implements FranchiseReplicatableEntity {
    /**
     * Each string here is the name of a field declared below in this class.
     */
    public static final Property<Guid> ORDER_BLANK_ID = new Property<>("orderBlankId");
    public static final Property<DepartmentEntity> DEPARTMENT_TO = new Property<>("departmentTo");
    public static final Property<DepartmentEntity> DEPARTMENT_FROM = new Property<>("departmentFrom");
    public static final ComparableProperty<Date> DATE_CHANGED_AMOUNTS = new ComparableProperty<>("dateChangedAmounts");
    /**
     * Id of a ProductionOrderBlank; createRecord resolves it through EntityManager to show the
     * blank name, and null means no blank.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid orderBlankId;
    /**
     * Source store; when it is null and a supplier is set, isSupplierFrom treats the supplier as
     * the source.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store storeFrom;
    /**
     * Read only by getDepartments, which reports it as the document's department set, unlike
     * getDepartment, which returns departmentTo.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DepartmentEntity departmentFrom;
    /**
     * Destination department; when it is null and a supplier is set, isSupplierTo treats the
     * supplier as the receiver.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DepartmentEntity departmentTo;
    /**
     * A single supplier slot serves both directions; which side it fills depends on whether
     * storeFrom or departmentTo is null.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User supplier;
    @DefaultNull
    private Date dateChangedAmounts;
    private OrderTimeLimit orderLimitTime; //время лимита поступления еды на точку для формирования заказа/потребности
    private OrderTimeLimit orderEndTime; //время для формирования отчета - в случае, если на основе этого документа формируется список отчета

    /**
     * Backs both getFranchiseOriginalId and getFranchiseMasterId, so writing either id overwrites
     * the other.
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid franchiseOriginalId;

    /**
     * Only ids are kept, loaded eagerly by subselect. Because the set is final, setters clear and
     * refill it instead of replacing it, and a Set collapses duplicate ids.
     */
    @CollectionOfElements(targetElement = GuidType.class, fetch = FetchType.EAGER)
    @JoinTable(name = "ProductionOrder_InternalTransfer", joinColumns = @JoinColumn(name = "productionOrder_id"))
    @Column(name = "internalTransfer_id", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @DefaultNull
    private final Set<Guid> linkedInternalTransfers = new HashSet<>();

    @CollectionOfElements(targetElement = GuidType.class, fetch = FetchType.EAGER)
    @JoinTable(name = "ProductionOrder_OutgoingInvoice", joinColumns = @JoinColumn(name = "productionOrder_id"))
    @Column(name = "outgoingInvoice_id", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @DefaultNull
    private final Set<Guid> linkedOutgoingInvoices = new HashSet<>();

    /**
     * Items are kept in DocumentItem.NumComparator order. DELETE_ORPHAN makes Hibernate delete any
     * item removed from this list when the document is flushed.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({
            org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN
    })
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<ProductionOrderItem> items;

    /**
     * Публичный конструктор
     *
     * @param orderBlankId    Id бланка заказа
     * @param dateIncoming    Дата-время приема заказа
     * @param documentNumber  Номер документа
     * @param storeFrom       Откуда отправляем продукцию
     * @param departmentTo    Куда отправляем продукцию
     */
    public ProductionOrderDocument(@Nullable Guid orderBlankId,
                                   @org.jetbrains.annotations.NotNull Date dateIncoming,
                                   @org.jetbrains.annotations.NotNull String documentNumber,
                                   Store storeFrom,
                                   DepartmentEntity departmentTo) {
        // Items start empty; supplier, departmentFrom, time limits and the franchise id stay null
        // until set.
        super(documentNumber, dateIncoming);
        this.orderBlankId = orderBlankId;
        this.items = new ArrayList<>();
        this.storeFrom = storeFrom;
        this.departmentTo = departmentTo;
    }

    /**
     * Copies only the blank id, incoming date, source store and destination department; items,
     * supplier, links and time limits are not carried over.
     */
    private ProductionOrderDocument(@org.jetbrains.annotations.NotNull ProductionOrderDocument originalDocument,
                                    @org.jetbrains.annotations.NotNull String newDocumentNumber) {
        this(
            originalDocument.getOrderBlankId(),
            originalDocument.getDateIncoming(),
            newDocumentNumber,
            originalDocument.getStoreFrom(),
            originalDocument.getDepartmentTo()
        );
    }

    /**
     * No-argument constructor for Hibernate; items stays null until the entity is loaded.
     */
    protected ProductionOrderDocument() {
    }

    /**
     * Returns true at the first linked transfer or invoice that exists and is not DELETED. Ids
     * whose lookup returns null are skipped. For example, a deleted transfer plus a processed
     * invoice gives true; no links at all gives false.
     */
    public boolean isReadyForShipment(){
        DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        for (Guid id : linkedInternalTransfers) {
            InternalTransfer transfer = dao.getDocument(InternalTransfer.class, id);
            if (transfer != null && transfer.getStatus() != DocumentStatus.DELETED) return true;
        }
        for (Object id : linkedOutgoingInvoices) {
            OutgoingInvoice invoice = dao.getDocument(OutgoingInvoice.class, (Guid) id);
            if (invoice != null && invoice.getStatus() != DocumentStatus.DELETED) return true;
        }
        return false;
    }

    /**
     * Returns the destination department, not departmentFrom, which getDepartments uses.
     */
    @Nullable
    public DepartmentEntity getDepartment() {
        return departmentTo;
    }

    /**
     * This class does no work of its own on process or undo.
     */
    @Override
    protected void doProcess() {
    }

    @Override
    protected void doUndoProcess() {
    }

    /**
     * Returns the live mapped list, so removals made through it change the persisted items.
     */
    @Override
    protected List<ProductionOrderItem> getModifiableItems() {
        return items;
    }

    /**
     * Удалить позиции с нулевым объемом заказа.
     * !!! Затем сохранить изменения в документе
     *
     * @return Признак наличия изменений в самом документе.
     */
    public boolean clearZeroItems() {
        // Removes items only when the document is PROCESSED and the corporation setting is on.
        // With amounts 0, 5 and 0, two items go and the method returns true; in any other status
        // it returns false without touching items.
        if (status == DocumentStatus.PROCESSED && RestoServiceLocator
                .get(EntityManager.class)
                .getSingleton(Corporation.class)
                .isDeleteZeroProductionOrderItems()) {
            //удаляем позиции с нулевым количеством
            return getModifiableItems().removeIf(item -> DecimalUtils.isZero(item.getAmount()));
        }
        return false;
    }

    /**
     * Добавляет запись в заказ.
     *
     * @param item Запись товара.
     */
    public void addItem(@org.jetbrains.annotations.NotNull ProductionOrderItem item) {
        // Appends to the live list with no numbering or duplicate check.
        items.add(item);
    }

    /**
     * Удаляет связанные с заказом документы.
     */
    public void deleteLinkedDocuments() {
        // Throws outside a transaction. Linked documents are resolved, deleted ones included,
        // before the id sets are cleared, because nothing could be found by id afterwards.
        if (!RestoServiceLocator.get(EntityManager.class).isInsideTransaction())
            throw RestoException.format("Method ProductionOrderDocument.deleteLinkedDocuments() should be called within transaction");
        Collection<ProductionOrderLinkedDocument> oldLinkedDocuments = getLinkedDocuments(true);
        for (ProductionOrderLinkedDocument oldDocument : oldLinkedDocuments) {
            oldDocument.softDelete();
        }
        updating();
        linkedInternalTransfers.clear();
        linkedOutgoingInvoices.clear();
        update();
    }

    /**
     * Возвращает список связанных с заказом документов.
     *
     * @param includeDeleted Включать ли удаленные документы.
     */
    @org.jetbrains.annotations.NotNull
    public List<ProductionOrderLinkedDocument> getLinkedDocuments(boolean includeDeleted) {
        // Transfers come first in the result, then invoices.
        List<ProductionOrderLinkedDocument> result = Lists.newArrayList();
        if (linkedInternalTransfers != null) {
            result.addAll(getLinkedDocuments(DocumentType.INTERNAL_TRANSFER, linkedInternalTransfers, includeDeleted));
        }
        if (linkedOutgoingInvoices != null) {
            result.addAll(getLinkedDocuments(DocumentType.OUTGOING_INVOICE, linkedOutgoingInvoices, includeDeleted));
        }
        return result;
    }

    /**
     * The cast to T is unchecked, so the caller's target type must match what DocumentService
     * returns for documentType. Ids that resolve to null are dropped, and deleted documents are
     * dropped unless includeDeleted is set.
     */
    @org.jetbrains.annotations.NotNull
    private static <T extends AbstractDocument<?>> List<T> getLinkedDocuments(DocumentType documentType, Collection<Guid> documentsIds, boolean includeDeleted) {
        List<T> result = new ArrayList<>();
        for (Guid documentId : documentsIds) {
            T document = (T) DocumentService.getDocument(documentType, documentId);
            if (document != null && (includeDeleted || document.getStatus() != DocumentStatus.DELETED)) {
                result.add(document);
            }
        }
        return result;
    }

    /**
     * Устанавливает список ссылок на внутренние перемещения, связанные с заказом. <br/>
     * <b>Список предварительно очищается</b>
     *
     * @param internalTransfers Связанные с заказом перемещения.
     */
    public void setLinkedInternalTransfers(Collection<InternalTransfer> internalTransfers) {
        // Passing an empty collection removes all transfer links, which is how duplicate() clears
        // them.
        updating();

        linkedInternalTransfers.clear();

        for (InternalTransfer internalTransfer : internalTransfers) {
            linkedInternalTransfers.add(internalTransfer.getId());
        }

        update();
    }

    /**
     * Устанавливает список ссылок на расходные накладные, связанные с заказом. <br/>
     * <b>Список предварительно очищается</b>
     *
     * @param outgoingInvoices Связанные с заказом расходные накладные.
     */
    public void setLinkedOutgoingInvoices(Collection<OutgoingInvoice> outgoingInvoices) {
        // Replaces the whole invoice id set, just as setLinkedInternalTransfers does for
        // transfers.
        updating();

        linkedOutgoingInvoices.clear();

        for (OutgoingInvoice outgoingInvoice : outgoingInvoices) {
            linkedOutgoingInvoices.add(outgoingInvoice.getId());
        }

        update();
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PRODUCTION_ORDER;
    }

    /**
     * Sets amountOriginal to the current amount before delegating, so a duplicated item starts
     * with its original amount equal to its amount.
     */
    @Override
    protected boolean updateDuplicatedItem(ProductionOrderItem item, int itemNumber) {
        updating();
        item.setAmountOriginal(item.getAmount());
        boolean result = super.updateDuplicatedItem(item, itemNumber);
        update();
        return result;
    }

    @Nullable
    public Guid getOrderBlankId() {
        return orderBlankId;
    }

    public void setOrderBlankId(@Nullable Guid orderBlankId) {
        updating();

        this.orderBlankId = orderBlankId;

        update();
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    /**
     * Setting null here while a supplier is set makes isSupplierFrom true.
     */
    public void setStoreFrom(Store storeFrom) {
        updating();

        this.storeFrom = storeFrom;

        update();
    }

    @Nullable
    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    /**
     * Setting null here while a supplier is set makes isSupplierTo true.
     */
    public void setDepartmentTo(DepartmentEntity departmentTo) {
        updating();
        this.departmentTo = departmentTo;
        update();
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        updating();

        this.supplier = supplier;

        update();
    }

    /**
     * True, если заказ получает поставщик
     */
    public boolean isSupplierTo() {
        // Ignores storeFrom: with a supplier set and no destination department the result is true,
        // even if a source store exists.
        return supplier != null && departmentTo == null;
    }

    /**
     * True, если поставщик - источник заказа продукции
     */
    public boolean isSupplierFrom() {
        return supplier != null && storeFrom == null;
    }

    public Date getDateChangedAmounts() {
        return dateChangedAmounts;
    }

    /**
     * The value passes through DateUtils.copyDate before it is stored.
     */
    public void setDateChangedAmounts(Date dateChangedAmounts) {
        updating();

        this.dateChangedAmounts = DateUtils.copyDate(dateChangedAmounts);

        update();
    }

    public OrderTimeLimit getOrderLimitTime() {
        return orderLimitTime;
    }

    public void setOrderLimitTime(OrderTimeLimit orderLimitTime) {
        updating();

        this.orderLimitTime = orderLimitTime;

        update();
    }

    public OrderTimeLimit getOrderEndTime() {
        return orderEndTime;
    }

    public void setOrderEndTime(OrderTimeLimit orderEndTime) {
        updating();

        this.orderEndTime = orderEndTime;

        update();
    }

    /**
     * Queries ProductionDao by this document's id instead of reading linkedInternalTransfers.
     */
    public Collection<InternalTransfer> getInternalTransfers(boolean includeDeleted){
        return RestoServiceLocator.get(ProductionDao.class).getByProductionOrderId(getId(), includeDeleted);
    }

    /**
     * Создает запись для списка производственных документов
     */
    @Override
    public ProductionListRecord createRecord() {
        // Builds on the base record, then adds the blank name (only if the blank still loads), the
        // endpoints, item totals and the end time. The supplier goes into the to slot, the from
        // slot, both slots when store and department are both null, or neither slot.
        ProductionListRecord record = new ProductionListRecord();
        record.copyFrom(super.createRecord());
        if (orderBlankId != null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            ProductionOrderBlank blank = em.get(ProductionOrderBlank.class, orderBlankId);
            if (blank != null) {
                record.setOrderBlankName(blank.getBlankName());
            }
        }
        record.setStoreFrom(storeFrom);
        record.setDepartmentTo(departmentTo);
        record.setSupplierTo(isSupplierTo() ? supplier : null);
        record.setSupplierFrom(isSupplierFrom() ? supplier : null);
        record.setDocumentSummaryFromItems(getItems());
        record.setOrderEndTime(orderEndTime);
        // Shipment flags are filled only in the chain edition. They cost one lookup per linked id
        // in isReadyForShipment and again in getLinkedDocuments.
        if (EditionManager.INSTANCE.current().isChain()) {
            record.setReadyForShipment(isReadyForShipment());
            List<ProductionOrderLinkedDocument> linkedDocuments = getLinkedDocuments(false);
            // With no non-deleted links, both flags are false; otherwise each flag is true if any
            // one linked document reports it. For example, of two invoices, only one shipped gives
            // shipped true.
            if (linkedDocuments.isEmpty()){
                record.setReceived(false);
                record.setShipped(false);
            } else {
                boolean anyShipped = linkedDocuments.stream().anyMatch(productionOrderLinkedDocument -> productionOrderLinkedDocument.isShipped());
                boolean anyReceived = linkedDocuments.stream().anyMatch(productionOrderLinkedDocument -> productionOrderLinkedDocument.isReceived());
                record.setShipped(anyShipped);
                record.setReceived(anyReceived);
            }
        }
        return record;
    }

    /**
     * Never returns null despite the annotation: an empty set when departmentFrom is unset,
     * otherwise a one-element set.
     */
    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departmentFrom == null
                ? Collections.emptySet()
                : Collections.singleton(departmentFrom);
    }

    /**
     * Collects the store of every item with a non-zero amount. For example, items at store A with
     * amount 0, store B with 3 and store A with 2 give {A, B}.
     */
    @org.jetbrains.annotations.NotNull
    public Set<Store> getExecutorStores() {
        Set<Store> result = new HashSet<>();
        List<ProductionOrderItem> sortedItems = new ArrayList<>(getItems());
        sortedItems.sort(ProductionOrderItem.POSITION_COMPARATOR);
        for (ProductionOrderItem item : sortedItems) {
            if (!DecimalUtils.isZero(item.getAmount())) {
                result.add(item.getStore());
            }
        }
        return result;
    }

    /**
     * Works on a sorted copy, so the mapped list keeps its order. It returns, in
     * POSITION_COMPARATOR order, the items whose store equals executionStore and whose amount is
     * non-zero.
     */
    @org.jetbrains.annotations.NotNull
    public List<ProductionOrderItem> getItemsByExecutionStore(@org.jetbrains.annotations.NotNull Store executionStore) {
        List<ProductionOrderItem> result = new ArrayList<>();
        List<ProductionOrderItem> sortedItems = new ArrayList<>(getItems());
        sortedItems.sort(ProductionOrderItem.POSITION_COMPARATOR);
        for (ProductionOrderItem item : sortedItems) {
            if (executionStore.equals(item.getStore()) && !DecimalUtils.isZero(item.getAmount())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The cast relies on super.duplicate creating this class. Links are emptied so the copy does
     * not point at the source order's transfers and invoices.
     */
    @Override
    public AbstractDocument<ProductionOrderItem> duplicate(String newDocumentNumber) {
        AbstractDocument<ProductionOrderItem> duplicateDocument = super.duplicate(newDocumentNumber);
        ProductionOrderDocument result = (ProductionOrderDocument) duplicateDocument;
        result.setLinkedOutgoingInvoices(Collections.emptySet());
        result.setLinkedInternalTransfers(Collections.emptySet());
        return result;
    }

    /**
     * @return 1) masterId - при создании документа для заведения франшизы
     * 2) sourceId - при создании документа из импорта заказа на основной базе
     * 3) null - при создании документа на основной базе
     */
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
       updating();
       this.franchiseOriginalId = franchiseOriginalId;
       update();
    }

    /**
     * The unique id is always the entity id, which is why setFranchiseUniqueId throws.
     */
    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return getId();
    }

    /**
     * Метод не должен вызываться для этого класса, уникальный id всегда равен id записи
     */
    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        throw RestoException.format("ProductionOrderDocument#setFranchiseUniqueId must not be called");
    }

    /**
     * @return 1) masterId - при создании документа для заведения франшизы
     * 2) sourceId - при создании документа из импорта заказа на основной базе
     * 3) null - при создании документа на основной базе
     */
    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseOriginalId;
    }

    /**
     * Writes the same field as setFranchiseOriginalId, so whichever is called last wins.
     */
    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        updating();
        this.franchiseOriginalId =franchiseMasterId;
        update();
    }

    /**
     * Returns false for every instance, whatever value status holds.
     */
    @Override
    public boolean isDeleted() {
        return false;
    }

}
