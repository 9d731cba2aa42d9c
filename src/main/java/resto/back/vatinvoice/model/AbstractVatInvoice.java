/*
 * Shared persistent base for VAT invoice documents. Its fields are mapped by field access into
 * each concrete entity's table, with indexes on customer and department. The full constructor
 * fills customer and department and marks the document processed. Lines are kept in one owned list
 * that is loaded eagerly, cascaded with orphan removal and sorted with DocumentItem.NumComparator.
 * The typed and untyped addItem overloads, getItems and getModifiableItems all work on that same
 * list. The type is fixed to VAT_INVOICE, and the department set always has exactly one element.
 */
package resto.back.vatinvoice.model;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

/**
 * Накладная на НДС
 *
 */
@MappedSuperclass
@AccessType("field")
@TableIndexes({
        // With field access each column takes its field's name, so these names must stay equal to
        // the customerId and department fields below.
        @TableIndex(columnNames = "customerId"),
        @TableIndex(columnNames = "department")
})
public abstract class AbstractVatInvoice<T extends AbstractVatInvoiceItem> extends AbstractDocument {

    // These handles name persistent fields by string; the strings must match the field names
    // exactly, so renaming a field without changing them breaks every use of the handle.
    public static final Property<Guid> CUSTOMER_ID = new ComparableProperty<>("customerId");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

    // Leaves customerId and department null despite their not-null annotations, so an object built
    // this way must have both filled, by loading or the setters, before it is used.
    @ConstructorWithoutArgs
    protected AbstractVatInvoice() {
        customerId = null;
        department = null;
    }

    protected AbstractVatInvoice(@org.jetbrains.annotations.NotNull Guid id,
                                 @org.jetbrains.annotations.NotNull String documentNumber,
                                 @org.jetbrains.annotations.NotNull Date dateIncoming,
                                 @org.jetbrains.annotations.NotNull Guid customerId,
                                 @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id, documentNumber, dateIncoming);
        this.customerId = customerId;
        this.department = department;
        // A document created through this constructor starts out already PROCESSED rather than in
        // any earlier status.
        status = DocumentStatus.PROCESSED;
    }

    @Override
    protected List<T> getModifiableItems() {
        // Returns the live list, not a copy, so the base class's changes land directly in the
        // persisted collection.
        return items;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.VAT_INVOICE;
    }

    // Appends at the end with no check for duplicates or for the item's num; the sort comparator
    // only applies when the collection is loaded.
    public void addItem(@org.jetbrains.annotations.NotNull T item) {
        this.items.add(item);
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        // The set is immutable with exactly one element; after the no-argument constructor that
        // element is null rather than the set being empty.
        return Collections.singleton(department);
    }

    /**
     * Ид клиента
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid customerId;

    /**
     * Учреждение - единственное
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    /**
     * Номер кассы
     */
    @DefaultNull
    @Nullable
    private Integer cashRegisterNumber;

    /**
     * Номер смены
     */
    @DefaultNull
    @Nullable
    private Integer sessionNumber;

    /**
     * Номер заказа
     */
    @DefaultNull
    @Nullable
    private Integer orderNumber;

    /**
     * Чек
     */
    @DefaultNull
    @Nullable
    private String fiscalChequeNumber;

    /**
     * Касса
     */
    @DefaultNull
    @Nullable
    private String fiscalRegisterNumber;

    /**
     * Все операции в накладной
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "vatInvoice_id", nullable = false)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = resto.back.documents.DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<T> items = Lists.newArrayList();

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@org.jetbrains.annotations.NotNull Guid customerId) {
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        this.department = department;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public List<T> getItems() {
        // Same list object as getModifiableItems, so callers can change the invoice's lines
        // through it.
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<T> items) {
        // Keeps the caller's list itself, so later changes to that list show up in the invoice.
        this.items = items;
    }

    @Nullable
    public Integer getCashRegisterNumber() {
        return cashRegisterNumber;
    }

    public void setCashRegisterNumber(@Nullable Integer cashRegisterNumber) {
        this.cashRegisterNumber = cashRegisterNumber;
    }

    @Nullable
    public Integer getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(@Nullable Integer sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    @Nullable
    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(@Nullable Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Nullable
    public String getFiscalChequeNumber() {
        return fiscalChequeNumber;
    }

    public void setFiscalChequeNumber(@Nullable String fiscalChequeNumber) {
        this.fiscalChequeNumber = fiscalChequeNumber;
    }

    @Nullable
    public String getFiscalRegisterNumber() {
        return fiscalRegisterNumber;
    }

    public void setFiscalRegisterNumber(@Nullable String fiscalRegisterNumber) {
        this.fiscalRegisterNumber = fiscalRegisterNumber;

    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull DocumentItem item) {
        // Because of erasure this cast to T is not checked here, so callers must pass items of the
        // invoice's own item type or the error appears only when an item is read back as T.
        addItem((T) item);
    }
}
