/*
 * Shared base for incoming (receipt) documents, adding an accountable employee, the supplier's own
 * number and date, and two optional quality flags to the invoice document. Deleting a document
 * runs the superclass deletion first and then removes every accounting transaction the DAO finds
 * for it. A partial undo only drops the transactions of the given items. Validation of a document
 * already processed and staying processed rejects a change of the accountable employee, except
 * when the employee is cleared.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;

/**
 * Объект для наследников для приходных документов
 */
@MappedSuperclass
@AccessType("field")
public abstract class AbstractIncomingDocument<TItem extends AbstractInvoiceItem> extends AbstractInvoiceDocument<TItem> {

    /**
     * Each constant holds the name of a field below as a string, so renaming one of those fields
     * means updating its constant as well.
     */
    public static final Property<User> EMPLOYEE_PASS_TO_ACCOUNT = new Property<>("employeePassToAccount");
    public static final Property<String> INCOMING_DOCUMENT_NUMBER = new Property<>("incomingDocumentNumber");
    public static final Property<Date> INCOMING_DATE = new Property<>("incomingDate");
    public static final ComparableProperty<Date> DUE_DATE = new ComparableProperty<>("dueDate");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User employeePassToAccount;

    /** Номер входящего документа */
    @DefaultNull
    private String incomingDocumentNumber;

    /** Дата приходного документа */
    @DefaultNull
    private Date incomingDate;

    /** Доставлено вовремя? */
    @DefaultNull
    @Nullable
    private Boolean deliveryOnTime;

    /** Соответствует заказу? */
    @DefaultNull
    @Nullable
    private Boolean matchesToTheOrder;

    protected AbstractIncomingDocument(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber) {
        super(dateIncoming, supplier, documentNumber);
    }

    protected AbstractIncomingDocument() {
    }

    @Override
    public void doUndoProcessPartially(Collection<TItem> itemsToUnprocess) {
        // Nothing else is reverted here: the items stay in the document and only their accounting
        // transactions are removed.
        removeItemsAccountingTransactions(itemsToUnprocess);
    }

    @Override
    public List<TItem> getModifiableItems() {
        // Returns the live items list rather than a copy, so a caller's changes alter this
        // document's items directly.
        return items;
    }

    @Override
    protected void processDeletion() {
       // The superclass deletion runs before the document's transactions are looked up and
       // deleted.
       super.processDeletion();
       // The DAO result is copied into a new list, so deleteAll works on a collection separate
       // from the one the DAO returned.
       List<AccountingTransaction> transactions = new ArrayList<AccountingTransaction>(RestoServiceLocator.get(TransactionsDao.class).getByDocument(this));
       RestoServiceLocator.get(EntityManager.class).deleteAll(transactions);
    }

    @Override
    protected void validateManuallyPayedDocument(DocumentStatus newStatus, AbstractInvoiceDocument<TItem> oldDocument) {
        super.validateManuallyPayedDocument(newStatus, oldDocument);
        // The cast comes before the null check; casting null yields null, and the condition below
        // tests oldDocument before it uses the cast result.
        AbstractIncomingDocument<TItem> oldServiceDocument = (AbstractIncomingDocument<TItem>)oldDocument;
        // Throws only when both old and new status are PROCESSED and the employee differs, unless
        // it changes from someone to null. For example, null to A throws, A to B throws, A to null
        // passes, and null to null passes because the two values are equal.
        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED && newStatus == DocumentStatus.PROCESSED
                && (oldServiceDocument.getEmployeePassToAccount() == null || employeePassToAccount != null) && !Objects.equal(oldServiceDocument.getEmployeePassToAccount(), employeePassToAccount)) {
            throw DisplayableException.error(RestoServerErrors.Document_cannot_change_employee_pass_to_account_due_to_payment_transactions);
        }
    }

    public User getEmployeePassToAccount() {
        return employeePassToAccount;
    }

    public void setEmployeePassToAccount(User employeePassToAccount) {
        this.employeePassToAccount = employeePassToAccount;
    }

    public String getIncomingDocumentNumber() {
        return incomingDocumentNumber;
    }

    public void setIncomingDocumentNumber(String incomingDocumentNumber) {
        this.incomingDocumentNumber = incomingDocumentNumber;
    }

    public Date getIncomingDate() {
        return incomingDate;
    }

    public void setIncomingDate(Date incomingDate) {
        // Unlike the other setters, the date is passed through DateUtils.copyDate instead of being
        // stored as given.
        this.incomingDate = DateUtils.copyDate(incomingDate);
    }

    @Nullable
    public Boolean isDeliveryOnTime() {
        return deliveryOnTime;
    }

    public void setDeliveryOnTime(@Nullable Boolean deliveryOnTime) {
        this.deliveryOnTime = deliveryOnTime;
    }

    @Nullable
    public Boolean isMatchesToTheOrder() {
        return matchesToTheOrder;
    }

    public void setMatchesToTheOrder(@Nullable Boolean matchesToTheOrder) {
        this.matchesToTheOrder = matchesToTheOrder;
    }
}
