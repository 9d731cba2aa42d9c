/*
 * Incoming service document. Processing an item books a main transaction between a mandatory
 * credit account (tagged with the supplier) and the revenue or item account. It adds a VAT
 * transaction when the department has a VAT accumulator, and a payment from the
 * money-given-on-account account when an employee is set. Items can also be processed in subsets
 * through doProcessPartially. The automatic and editable flags and the credit account change
 * inside updating/update brackets.
 */
package resto.back.store.services;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.services.BaseServiceListRecord;
import resto.back.documents.services.IncomingServiceListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.IncomingServiceHeader;
import resto.front.processing.PartiallyProcessableDocument;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class IncomingService extends BaseService<IncomingServiceItem> implements PartiallyProcessableDocument<IncomingServiceItem, IncomingServiceHeader> {

    /**
     * Кредитовый счёт для операции
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    protected Account revenueCreditAccount;

    /**
     * Boxed so a stored null is possible; readers go through isAutomatic, which maps null to
     * false.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = false;

    @DefaultBool(true)
    private Boolean editable = true;

    // номер сессии, в рамках которой создался документ.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    /**
     * Leaves the credit account null, so getRevenueCreditAccount throws until
     * setRevenueCreditAccount is called.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings({"UnusedDeclaration"})
    protected IncomingService() {
        // для Хибернейта
        this.revenueCreditAccount = null;
    }

    public IncomingService(@org.jetbrains.annotations.NotNull final Guid id,
                           @org.jetbrains.annotations.NotNull final String documentNumber,
                           @org.jetbrains.annotations.NotNull final Date dateIncoming,
                           @Nullable final User supplier,
                           @Nullable final DepartmentEntity department,
                           @Nullable final Account revenueAccount,
                           @org.jetbrains.annotations.NotNull final Account revenueCreditAccount) {
        super(id, documentNumber, dateIncoming, supplier, department, revenueAccount);
        this.revenueCreditAccount = revenueCreditAccount;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_SERVICE;
    }

    @Override
    protected void createAllTransactions(ServiceItem item) {
        // The main transaction is always built; createTransaction still drops it if its sum is
        // zero. The VAT and payment transactions depend on the conditions below.
        super.createAllTransactions(item);

        createTransaction(createAccountTransaction(item));
        if (isVatChecked()) {
            createTransaction(createVatAccumulationTransaction(item));
        }
        if (getEmployeePassToAccount() != null) {
            createTransaction(createMoneyGivenOnAccountTransaction(item));
        }
    }

    /**
     * With VAT the main posting uses the net amount, and the VAT part goes to its own transaction.
     * For example, with an item sum of 120 and a sum without VAT of 100, the main transaction
     * carries 100 and the VAT transaction carries the item's VAT sum.
     */
    private BigDecimal countCountTotalWithOrWithoutVat(ServiceItem item) {
        return isVatChecked() ? item.getSumWithoutNds() : item.getSum();
    }

    private AccountingTransaction createAccountTransaction(ServiceItem item) {
        // First part: the credit account with supplier, product and amount. Second part: the
        // account chosen by getAccountForTransaction. The transaction type depends on which credit
        // account is set.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                getTransactionTypeByCreditAccount(),
                new AccountingTransactionPart(getRevenueCreditAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(getAccountForTransaction(item), item.getProduct(), item.getAmount()),
                countCountTotalWithOrWithoutVat(item)),
                this,
                item);
    }

    private AccountingTransaction createVatAccumulationTransaction(ServiceItem item) {
        // Pairs the cafe's suppliers account (with supplier) against the department's VAT
        // accumulator for the item's VAT sum.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                TransactionType.NDS_INCOMING,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), getSupplier()),
                new AccountingTransactionPart(department.getVatAccumulator()),
                item.getSumNds()),
                this,
                item);
    }

    private AccountingTransaction createMoneyGivenOnAccountTransaction(ServiceItem item) {
        // Pairs money given on account (tagged with the employee) against the suppliers account
        // for the sum after discount.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                TransactionType.INCOMING_SERVICE_PAYMENT_AUTO,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount(), getEmployeePassToAccount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), getSupplier()),
                item.getSumAfterDiscount()),
                this,
                item);
    }

    private TransactionType getTransactionTypeByCreditAccount() {
        // The type is DISCOUNT when the credit account equals the cafe's revenue incoming account,
        // otherwise INCOMING_SERVICE. A credit account must be set.
        return revenueCreditAccount.equals(CafeSetup.getCafe().getAccounts().getRevenueIncoming())
                ? TransactionType.DISCOUNT
                : TransactionType.INCOMING_SERVICE;
    }

    @Override
    public BaseServiceListRecord createRecord() {
        // The base record is built by the superclass and copied in; then three incoming-only
        // fields are added.
        final IncomingServiceListRecord result = new IncomingServiceListRecord();

        result.copyFrom(super.createRecord());

        result.setEmployeePassToAccount(getEmployeePassToAccount());
        result.setFromDate(getIncomingDate());
        result.setAutomatic(isAutomatic());

        return result;
    }

    @Override
    public IncomingServiceHeader getHeader() {
        return new IncomingServiceHeader(this);
    }

    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    @org.jetbrains.annotations.NotNull
    public Account getRevenueCreditAccount() {
        // Strict getter for posting code; use getRevenueCreditAccountNullable where the account
        // may legitimately be absent.
        if (revenueCreditAccount == null) {
            throw new IllegalStateException();
        }
        return revenueCreditAccount;
    }

    @Nullable
    public Account getRevenueCreditAccountNullable() {
        return revenueCreditAccount;
    }

    public void setRevenueCreditAccount(@org.jetbrains.annotations.NotNull Account revenueCreditAccount) {
        // The change sits between updating and update, like the other persisted setters here;
        // setSessionId does not.
        this.updating();
        this.revenueCreditAccount = revenueCreditAccount;
        this.update();
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        this.updating();
        isAutomatic = automatic;
        this.update();
    }

    @Override
    public boolean isEditable() {
        // A stored null reads as not editable without writing anything back.
        return Boolean.TRUE.equals(editable);
    }

    @Override
    public void setEditable(boolean editable) {
        this.updating();
        this.editable = editable;
        update();
    }
    @Nullable
    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    protected void doProcessPartially(Collection<IncomingServiceItem> itemsToProcess) {
        for (IncomingServiceItem item : itemsToProcess) {
            createAllTransactions(item);
        }
    }
}
