/*
 * Holds the shared state and posting flow of a service document: department, document-wide revenue
 * account, document number and contract date, on top of an incoming document with supplier, number
 * and incoming date. Processing walks every item and hands it to createAllTransactions, an empty
 * hook here that subclasses fill by building AccountingTransaction objects. They pass each one to
 * createTransaction, which skips zero sums and stamps department and cash flow category before
 * saving. createRecord turns the document into a list record, and getListRecord lets a subclass
 * choose the record type.
 */
package resto.back.store.services;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.documents.DocumentStatus;
import resto.back.documents.services.BaseServiceListRecord;
import resto.back.store.AbstractIncomingDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;

@MappedSuperclass
@AccessType("field")
public abstract class BaseService<T extends ServiceItem> extends AbstractIncomingDocument<T>
    implements DepartmentableEntity {

    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Property<Account> REVENUE_ACCOUNT = new Property<>("revenueAccount");
    public static final Property<String> DOC_NUMBER = new Property<>("docNumber");
    public static final Property<Date> CONTRACT_DATE = new Property<>("contractDate");

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected DepartmentEntity department;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account revenueAccount;

    @DefaultNull
    private String docNumber;
    @DefaultNull
    @Nullable
    private Date contractDate;

    @ConstructorWithoutArgs
    protected BaseService() {
    }

    /**
     * Date, supplier and number go to the superclass, and the id is set after it. Department and
     * revenue account may be null; a null revenue account makes getAccountForTransaction fall back
     * to each item's own account.
     */
    protected BaseService(@NotNull final Guid id,
                          @NotNull final String documentNumber,
                          @NotNull final Date dateIncoming,
                          @Nullable final User supplier,
                          @Nullable final DepartmentEntity department,
                          @Nullable final Account revenueAccount) {
        super(dateIncoming, supplier, documentNumber);
        this.setId(id);
        this.department = department;
        this.revenueAccount = revenueAccount;
    }

    @NotNull
    @Override
    public Set<Store> getAllStores() {
        // A fresh empty set on every call: service documents involve no store.
        return new HashSet<>();
    }

    @Override
    protected void doProcess() {
        // Items are visited in the order of the items collection, and each one produces its own
        // group of transactions.
        for (ServiceItem item : items) {
            createAllTransactions(item);
        }
    }

    protected boolean isVatChecked() {
        // VAT postings happen only when the department has a VAT accumulator. A department must be
        // set before this is called.
        return department.getVatAccumulator() != null;
    }

    /**
     * Hook that is empty at this level. Subclasses call it first and then add their own
     * transactions.
     */
    protected void createAllTransactions(ServiceItem item) {
    }

    @NotNull
    protected Account getAccountForTransaction(ServiceItem item) {
        // The document-level account wins over the item's account. For example, with
        // revenueAccount null and an item account A the result is A; with both null, no
        // transaction can be built and the method throws.
        final Account result = this.revenueAccount == null ? item.getAccount() : this.revenueAccount;
        if (result == null)
            throw new IllegalStateException();
        return result;
    }

    protected void createTransaction(AccountingTransaction transaction) {
        // compareTo is used instead of equals so that a zero with any scale, such as 0.00, counts
        // as zero. Such transactions are dropped without being saved.
        if (transaction.getSum().compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        transaction.setDepartment(getSingleDepartment());
        // Every saved transaction gets the invoices cash flow category, fetched through the entity
        // manager on each call.
        transaction.setCashFlowCategory(RestoServiceLocator.get(EntityManager.class).get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_INVOICES));
        transaction.save();
    }

    @Override
    public BaseServiceListRecord createRecord() {
        // Base fields are copied first from the superclass record, then the service fields below
        // are set on top.
        final BaseServiceListRecord result = getListRecord();
        // базовые поля
        result.copyFrom(super.createRecord());

        // поля данного класса
        result.setInvoice(this.invoice);
        result.setRevenueAccount(this.revenueAccount);
        result.setSupplier(this.getSupplier());
        result.setInvoiceIncomingNumber(this.getIncomingDocumentNumber());
        result.setDueDate(this.getDueDate());
        result.setDocNumber(this.docNumber);
        result.setDocDate(this.getContractDate());
        result.setDepartment(this.department);

        return result;
    }

    /**
     * Override point for a subclass that needs a different record type inside createRecord.
     */
    protected BaseServiceListRecord getListRecord() {
        return new BaseServiceListRecord();
    }

    @Override
    protected void validateSupplier(final DocumentStatus newStatus) {
        // для услуг проверку проводить не будем.
    }

    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    @Nullable
    public Date getContractDate() {
        return DateUtils.copyDate(contractDate);
    }

    public void setContractDate(@Nullable Date contractDate) {
        this.contractDate = DateUtils.copyDate(contractDate);
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @NotNull
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Always a one-element set; when no department is set, the single element is null.
        return Collections.singleton(department);
    }
}
