/*
 * An abstract persisted document that, for a given set of items, first writes goods off their
 * stores through subclass-supplied writeoffs and then posts sale accounting transactions for each
 * item. The revenue, expense and discount account getters fill a null field from the cafe's
 * account setup on first read and keep that value, so reading them also changes the document. Each
 * item's sale yields up to three transactions: an NDS one, the revenue one, and a discount one.
 * All three go through saveTransaction, where a subclass can have them negated. Undo removes the
 * document's transactions and writeoff events. Partial reprocessing is allowed only while the
 * header, supplier, accounts and default store are unchanged.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.documents.ProcessableDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DecimalUtils;

/**
 * Документ, списывающий товар с мест хранения и проводящий выручку.
 */
@MappedSuperclass
@AccessType("field")
public abstract class AbstractOutgoingDocument<T extends AbstractInvoiceItem<?>> extends AbstractInvoiceDocument<T> implements WithRevenueDebitAccount {

    /** Счет выручки. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account revenueAccount;

    /**
     * Property handle bound to the field name "revenueAccount"; the string must match the field
     * name exactly.
     */
    public static final Property<Account> REVENUE_ACCOUNT = new Property<Account>("revenueAccount");

    /** Счет оплаты выручки*/
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected Account revenueDebitAccount;

    /** Расходный счет. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account accountTo;

    /**
     * The constant is named for expense, but it is bound to the field accountTo, which holds the
     * expense account.
     */
    public static final Property<Account> EXPENSE_ACCOUNT = new Property<Account>("accountTo");

    /**
     * Stays null until getDiscountsAccount first reads it and fills it from the cafe's account
     * setup.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account discountsAccount;

    /**
     * No-argument constructor; all account fields start null and are filled lazily by their
     * getters.
     */
    protected AbstractOutgoingDocument() {
    }

    /**
     * Any account passed as null is replaced with its cafe default on first read, except
     * revenueDebitAccount, which has no default and stays null.
     */
    protected AbstractOutgoingDocument(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String
            documentNumber, @Nullable Account revenueAccount, @Nullable Account accountTo, @Nullable Account revenueDebitAccount) {
        super(dateIncoming, supplier, documentNumber);
        this.revenueAccount = revenueAccount;
        this.revenueDebitAccount = revenueDebitAccount;
        this.accountTo = accountTo;
    }

    /**
     * On the first call with a null field, it stores the cafe's revenues-without-discounts account
     * in the field. Later changes to the cafe setup therefore no longer reach this document.
     */
    @NotNull
    public Account getRevenueAccount() {
        if (revenueAccount == null) {
            revenueAccount = getDefaultRevenueAccount();
        }
        return revenueAccount;
    }

    public static Account getDefaultRevenueAccount() {
        return CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount();
    }

    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    @Override
    @Nullable
    public Account getRevenueDebitAccount() {
        return revenueDebitAccount;
    }

    /**
     * Unlike the other account setters, this one wraps the assignment in updating() and update().
     */
    @Override
    public void setRevenueDebitAccount(@Nullable Account revenueDebitAccount) {
        updating();
        this.revenueDebitAccount = revenueDebitAccount;
        update();
    }

    /**
     * Lazily stores the cafe's cost-of-goods-sold account, in the same way as getRevenueAccount.
     */
    @NotNull
    public Account getAccountTo() {
        if (accountTo == null) {
            accountTo = getDefaultAccountTo();
        }
        return accountTo;
    }

    public static Account getDefaultAccountTo() {
        return CafeSetup.getCafe().getAccounts().getCostOfGoodsSold();
    }

    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }

    /**
     * Lazily stores the cafe's discounts account when the field is null.
     */
    public Account getDiscountsAccount() {
        if (discountsAccount == null) {
            discountsAccount = CafeSetup.getCafe().getAccounts().getDiscountsAccount();
        }
        return discountsAccount;
    }

    public void setDiscountsAccount(Account discountsAccount) {
        this.discountsAccount = discountsAccount;
    }
    
    /**
     * Возвращает тип транзакции внутреннего списания
     */
    public abstract TransactionType getWriteoffTransactionType();

    /**
     * A subclass returns true to have saveTransaction negate every transaction before it is saved.
     */
    protected boolean shouldBeNegated() {
        return false;
    }

    /**
     * Credit side of the sales NDS transaction; it defaults to the cafe's sales NDS account and
     * can be overridden.
     */
    public Account getOutgoingNdsAccount() {
        return getDefaultSalesNdsAccount();
    }

    // PARTIAL DOCUMENT PROCESSING
    @Override
    protected void doProcessPartially(Collection<T> itemsToProcess) {
        // Writeoffs for the whole collection run before any sale transactions are posted for it.
        processWriteoffs(itemsToProcess);
        processSales(itemsToProcess);
    }

    protected void processSales(Collection<T> itemsToProcess) {
        for (T item : itemsToProcess) {
            processItemSale(item);
        }
    }

    protected void processWriteoffs(Collection<T> itemsToProcess) {
        for (T item : itemsToProcess) {
            processItemWriteoff(item);
        }
    }
    
   
    /**
     * Every transaction is dated with the document's incoming date and tagged with the department
     * of the item's store, so the item's store must not be null. Example: sum after discount 118
     * and sum without NDS 100 give ndsSum 18. The NDS transaction for 18 is posted only when the
     * store's costing excludes NDS and ndsSum is nonzero. The revenue transaction then uses
     * getRevenueSum, which by default is the full 118.
     */
    protected void processItemSale(T item) {
        
        final Date processDate = getDateIncoming();
        final Store store = item.getStore();
        final DepartmentEntity departmentEntity = store.getDepartment();
        
        BigDecimal fullSum = item.getSumAfterDiscount();                               
        BigDecimal sumWithoutNds = item.getSumWithoutNds();      
        BigDecimal ndsSum = fullSum.subtract(sumWithoutNds);
                
        if (StoreUtil.isUsingCostsWithoutNds(store) && (ndsSum.signum() != 0)) {
            
            // проводим все операции по продаже товара за минусом НДС, если способ подсчета себестоимости поддерживает это
            final TransactionSettings settingsNds = new TransactionSettings(
                processDate,
                getNdsTransactionType(),
                new AccountingTransactionPart(StoreUtil.getNdsAccount(store), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(getOutgoingNdsAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                ndsSum)
                    .department(departmentEntity);
            
            saveTransaction(item, settingsNds);
        }
                
        // The debit part may carry a null revenue debit account, because getRevenueDebitAccount
        // has no default.
        final TransactionSettings settings = new TransactionSettings(
                processDate,
                getRevenueTransactionType(),
                new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),                
                new AccountingTransactionPart(getRevenueDebitAccount(), getSupplier()),
                getRevenueSum(item))
                    .department(departmentEntity);

        saveTransaction(item, settings);

        // Дополнительная транзакция скидки
        if (item.getDiscountSum().signum() != 0) {
            // Posted only when the item's discount sum is nonzero; it moves that amount between
            // the revenue account and the discounts account.
            final TransactionSettings discountSettings = new TransactionSettings(processDate,
                    getDiscountTransactionType(),
                    new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),
                    new AccountingTransactionPart(getDiscountsAccount(), getSupplier(),
                            item.getProduct(), item.getAmount()),
                    item.getDiscountSum()).department(departmentEntity);

            saveTransaction(item, discountSettings);
        }
    }

    /**
     * Hook for the revenue transaction amount; the default is the sum after discount, which
     * includes NDS.
     */
    protected BigDecimal getRevenueSum(T item) {
        return item.getSumAfterDiscount();
    }

    /**
     * Each transaction is bound to this document and the item. Negation is applied before save, so
     * the stored record already has the flipped sign.
     */
    protected void saveTransaction(T item, TransactionSettings settings) {
        final AccountingTransaction transaction = new AccountingTransaction(settings, this, item);
        if (shouldBeNegated()) {
            transaction.negate();
        }
        transaction.save();
    }

    protected abstract void processItemWriteoff(T item);
    
    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
        // Полное перепроведение требуется при изменении заголовка документа.
        final AbstractOutgoingDocument<T> doc = (AbstractOutgoingDocument<T>) oldDocument;
        // Any change to the supplier, the default store or any of the four accounts forces full
        // reprocessing. The getters are used, so a null field compares as its cafe default, and
        // the comparison fills those defaults on both documents. oldDocument must be an
        // AbstractOutgoingDocument, or the cast throws.
        return areDocumentHeadersEqual(oldDocument) &&
                Objects.equal(getSupplier(), doc.getSupplier()) &&
                Objects.equal(getAccountTo(), doc.getAccountTo()) &&
                Objects.equal(getDiscountsAccount(), doc.getDiscountsAccount()) &&
                Objects.equal(getRevenueAccount(), doc.getRevenueAccount()) &&
                Objects.equal(getRevenueDebitAccount(), doc.getRevenueDebitAccount()) &&
                Objects.equal(getDefaultStore(), doc.getDefaultStore());
    }

    @Override
    protected boolean areItemsEquivalent(T item, T oldItem) {
        // Items match only if product, store, amount, sum, discount, NDS percent and sum without
        // NDS all agree. Any difference makes the item be unprocessed and processed again.
        return Objects.equal(item.getProduct(), oldItem.getProduct()) &&
                Objects.equal(item.getStore(), oldItem.getStore()) &&
                DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount()) &&
                DecimalUtils.areEqual(item.getSum(), oldItem.getSum()) &&
                DecimalUtils.areEqual(item.getDiscountSum(), oldItem.getDiscountSum()) &&
                DecimalUtils.areEqual(item.getNdsPercent(), oldItem.getNdsPercent()) &&
                DecimalUtils.areEqual(item.getSumWithoutNds(), oldItem.getSumWithoutNds());
    }


    protected static TransactionType getDiscountTransactionType() {
        return TransactionType.DISCOUNT;
    }

    protected abstract TransactionType getRevenueTransactionType();

    protected static TransactionType getNdsTransactionType() {
        return TransactionType.NDS_SALES;
    }
    
    @Override
    protected void doUndoProcess() {
        // Full undo removes all of the document's accounting transactions, then its writeoff
        // events.
        removeDocumentAccountingTransactions();
        removeDocumentWriteoffEvents();
    }

    @Override
    public void doUndoProcessPartially(Collection<T> itemsToUnprocess) {
        // Partial undo removes only the given items' transactions and writeoffs, in the same order
        // as the full undo.
        removeItemsAccountingTransactions(itemsToUnprocess);
        removeItemsWriteoffs(itemsToUnprocess);
    }

    @Override
    public OutgoingDocumentListRecord createRecord() {
        // Starts from a copy of the base record, then adds the outgoing-specific fields. Reading
        // the revenue and expense accounts here fills their defaults if they are still null.
        OutgoingDocumentListRecord aRecord = new OutgoingDocumentListRecord();
        aRecord.copyFrom(super.createRecord());
        aRecord.setStore(getDefaultStore());
        aRecord.setEditable(true);
        aRecord.setDisableUserSaving(getDisableUserSaving());
        aRecord.setRevenueAccount(getRevenueAccount());
        aRecord.setExpenseAccount(getAccountTo());

        return aRecord;
    }

    /**
     * Static, so it can be read without a document; getOutgoingNdsAccount returns it by default.
     */
    public static Account getDefaultSalesNdsAccount() {
        return CafeSetup.getCafe().getAccounts().getSalesNdsAccount();
    }
}
