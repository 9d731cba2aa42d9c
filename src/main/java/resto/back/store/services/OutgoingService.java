/*
 * Outgoing service document. For each item it posts a discount transaction, a sales VAT
 * transaction when the department has a VAT accumulator, and a supplier transaction. That last
 * transaction's counter account is the cafe's revenue incoming account with the session id on
 * automatic documents, and the revenue debit account on manual ones. Duplicating a document marks
 * the copy manual. It also stores a register number and an order id.
 */
package resto.back.store.services;

import java.util.Collection;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.services.BaseServiceListRecord;
import resto.back.store.WithRevenueDebitAccount;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.processing.OutgoingServiceHeader;
import resto.front.processing.PartiallyProcessableDocument;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class OutgoingService extends BaseService<OutgoingServiceItem>
        implements PartiallyProcessableDocument<OutgoingServiceItem, OutgoingServiceHeader>, WithRevenueDebitAccount {

    /**
     * Names the revenueDebitAccount field for property-based access.
     */
    public static final Property<Account> REVENUE_DEBIT_ACCOUNT = new Property<>("revenueDebitAccount");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Account revenueDebitAccount;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    protected Guid sessionId;

    /**
     * Boxed flags: a stored null reads as false for isAutomatic, and isEditable replaces it with
     * false.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = false;

    @DefaultBool(true)
    private Boolean editable = true;

    @DefaultNull
    private String registerNumber;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid orderId;

    @Override
    public AbstractDocument<OutgoingServiceItem> duplicate(String newDocumentNumber) {
        // The copy is turned manual, so processing it posts against the revenue debit account
        // rather than revenue incoming.
        OutgoingService document = (OutgoingService) super.duplicate(newDocumentNumber);
        document.setAutomatic(false);
        return document;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.OUTGOING_SERVICE;
    }

    @Override
    public BaseServiceListRecord createRecord() {
        BaseServiceListRecord result = super.createRecord();
        // Calling isEditable here can write false into a null editable flag.
        result.setAutomatic(isAutomatic());
        result.setEditable(isEditable());
        return result;
    }

    @Override
    protected void doProcessPartially(Collection<OutgoingServiceItem> itemsToProcess) {
        for (OutgoingServiceItem item : itemsToProcess) {
            createAllTransactions(item);
        }
    }

    @Override
    protected void createAllTransactions(ServiceItem item) {
        super.createAllTransactions(item);

        // Always attempted first, with the item's discount sum; a zero discount is dropped by
        // createTransaction.
        createTransaction(createToDiscountAccountTransaction(item));
        if (isVatChecked()) {
            createTransaction(createVatAccumulationTransaction(item));
        }
        // Uses the null-safe getter, so a null stored value counts as manual.
        if (isAutomatic()) {
            createTransaction(createSupplierAccountTransactionForAutomaticDocument(item));
        } else {
            createTransaction(createSupplierAccountTransaction(item));
        }
    }

    private AccountingTransaction createSupplierAccountTransactionForAutomaticDocument(ServiceItem item) {
        // Counter account: the cafe's revenue incoming account with supplier, product and amount,
        // for the sum after discount. The document's session id is copied onto the transaction.
        AccountingTransaction accountingTransaction = new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                TransactionType.OUTGOING_SERVICE,
                new AccountingTransactionPart(getAccountForTransaction(item), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
                        getSupplier(),
                        item.getProduct(),
                        item.getAmount()),
                item.getSumAfterDiscount()),
                this,
                item);
        accountingTransaction.setSessionId(getSessionId());
        return accountingTransaction;
    }

    private AccountingTransaction createToDiscountAccountTransaction(ServiceItem item) {
        // Moves the discount sum between the item's account and the cafe's discounts account,
        // tagged with the supplier.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                TransactionType.DISCOUNT,
                new AccountingTransactionPart(getAccountForTransaction(item), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getDiscountsAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                item.getDiscountSum()),
                this,
                item);
    }

    private AccountingTransaction createSupplierAccountTransaction(ServiceItem item) {
        // Manual documents post the sum after discount against revenueDebitAccount, which is
        // passed as stored, including null.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                TransactionType.OUTGOING_SERVICE,
                new AccountingTransactionPart(getAccountForTransaction(item), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(getRevenueDebitAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                item.getSumAfterDiscount()),
                this,
                item);
    }

    private AccountingTransaction createVatAccumulationTransaction(ServiceItem item) {
        // Pairs the department's VAT accumulator with the cafe's sales VAT account for the item's
        // VAT sum, with product and amount on both parts.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                TransactionType.NDS_SALES,
                new AccountingTransactionPart(department.getVatAccumulator(), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSalesNdsAccount(), item.getProduct(), item.getAmount()),
                item.getSumNds()),
                this,
                item);
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public OutgoingServiceHeader getHeader() {
        return new OutgoingServiceHeader(this);
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(this.isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        this.updating();
        isAutomatic = automatic;
        this.update();
    }

    @Override
    public boolean isEditable() {
        // A null flag is replaced with false through setEditable, so this read goes through
        // updating/update once; later reads return the stored value.
        if (this.editable == null) {
            this.setEditable(false);
        }
        return editable;
    }

    @Override
    public void setEditable(boolean isEditable) {
        this.updating();
        editable = isEditable;
        this.update();
    }

    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    @Override
    @Nullable
    public Account getRevenueDebitAccount() {
        return revenueDebitAccount;
    }

    @Override
    public void setRevenueDebitAccount(@Nullable Account revenueDebitAccount) {
        // Wrapped in updating/update, unlike setOrderId and setRegisterNumber, which assign
        // directly.
        this.updating();
        this.revenueDebitAccount = revenueDebitAccount;
        this.update();
    }

    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    public Guid getOrderId() {
        return orderId;
    }

    public String getRegisterNumber() {
        return registerNumber;
    }

    public void setRegisterNumber(String registerNumber) {
        this.registerNumber = registerNumber;
    }
}
