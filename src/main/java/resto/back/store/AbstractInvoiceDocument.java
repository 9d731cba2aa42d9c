/*
 * Persistent base for store documents that come with a supplier invoice, holding the supplier, an
 * optional default store, the supplier's invoice number and an owned list of items.
 * validateOnUserSave runs its checks in a fixed order: empty items, supplier, store, invoice
 * uniqueness, then constraints for manually paid documents, and finally the superclass rules.
 * Undoing processing deletes the document's accounting transactions but keeps manual payment ones.
 * createRecord builds the list summary from item sums and stores. The items list and defaultStore
 * are shared state read by stores collection, validation, the list record and store remapping.
 */
package resto.back.store;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.StoresMapping;
import resto.back.documents.repository.DocumentInfoRepositoryManager;
import resto.back.documents.repository.invoice.InvoiceRepository;
import resto.back.documents.repository.invoice.InvoiceRepositoryValue;
import resto.back.documents.repository.invoice.YearKey;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

import static com.google.common.collect.Sets.newHashSet;
import static java.math.BigDecimal.ZERO;
import static resto.DisplayableException.error;
import static resto.localization.LocalizationUtil.getEnumName;
import static resto.localization.LocalizationUtil.getMessage;
import static resto.localization.generated.RestoServerErrors.DocumentInvoiceDescriptionTypeNumberDate;
import static resto.localization.generated.RestoServerErrors.DocumentWithSuchInvoiceAlreadyExists;
import static resto.localization.generated.RestoServerErrors.Document_cannot_change_supplier_due_to_payment_transactions;
import static resto.localization.generated.RestoServerErrors.Document_cannot_unprocess_due_to_payment_transactions;
import static resto.localization.generated.RestoServerErrors.Document_is_empty_unable_to_process;
import static resto.localization.generated.RestoServerErrors.Document_store_not_matches_item_store;
import static resto.localization.generated.RestoServerErrors.StoreNotSpecifiedForItems;
import static resto.rpc.ServiceMethodCaller.getValidationContext;
import static resto.utils.DecimalUtils.MATH_MONEY_STRATEGY;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractInvoiceDocument<TItem extends AbstractInvoiceItem> extends AbstractStoreDocument<TItem> implements Validatable, WithDefaultStore {
    //Нужно использовать ровно для запроса по поставщику, по всему остальному - вью или аггрегаты более подходящие ля этих целей
    public static final Property<User> SUPPLIER = new Property<>("supplier");
    public static final ComparableProperty<Boolean> PAID = new ComparableProperty<>("paid");
    public static final Property<Store> DEFAULT_STORE = new Property<>("defaultStore");
    /**
     * Optional due date; the setter stores a copy of the given Date, while the getter returns the
     * stored instance itself.
     */
    @Nullable
    @DefaultNull
    private Date dueDate;
    /**
     * Optional manual payment date, copied on set like dueDate.
     */
    @SuppressWarnings("JpaAttributeMemberSignatureInspection")
    @Nullable
    @DefaultNull
    private Date manualPaymentDate;
    /**
     * Counteragent of the document; may stay null while the document is not processed, but
     * validateSupplier rejects a null supplier on a move to PROCESSED.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User supplier;

    /**
     * When set, every item is expected to use this same store (see validate), and it takes the
     * place of per-item stores in the list record and in the store requirement check.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    protected Store defaultStore;

    /**
     * Items belong to this document: they are saved and deleted with it, removing one from the
     * list deletes it as an orphan, and the list is sorted by the item number comparator.
     */
    @SuppressWarnings("JpaAttributeMemberSignatureInspection")
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "invoice")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    protected List<TItem> items = new ArrayList<>();

    /**
     * Supplier's invoice number; together with the supplier and the incoming year it forms the key
     * checked by validateInvoiceUniqueness.
     */
    @DefaultNull
    protected String invoice;

    public static final Property<String> INVOICE = new Property<>("invoice");

    protected AbstractInvoiceDocument() {
    }

    /**
     * The document number and incoming date go to the superclass; the default store and items are
     * filled in afterwards.
     */
    protected AbstractInvoiceDocument(@org.jetbrains.annotations.NotNull Date dateIncoming, @Nullable User supplier, @org.jetbrains.annotations.NotNull String documentNumber) {
        super(documentNumber, dateIncoming);
        this.supplier = supplier;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<Store> getAllStores() {
        // Collects the default store plus every non-null item store; the set collapses duplicates,
        // so ten items on one store give one entry.
        Set<Store> stores = newHashSet();
        if (defaultStore != null) {
            stores.add(defaultStore);
        }

        if (items != null) {
            for (TItem item : items) {
                Store store = item.getStore();
                if (store == null) {
                    continue;
                }
                stores.add(store);
            }
        }
        return stores;
    }

    /**
     * Добавляет позицию в документ.
     *
     * @param item позиция
     * @throws java.lang.IllegalArgumentException если позиция привязана не к этому документу
     */
    public void addItem(@org.jetbrains.annotations.NotNull TItem item) {
        // Compared by reference, so the item must already have been created pointing at this exact
        // document instance; an equal but different instance is rejected.
        if (item.getInvoice() != this)
            throw Exceptions.illegalArgument("Item document is not this");

        items.add(item);
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        AccountingDocumentListRecord aRecord = super.createRecord();
        aRecord.setCounteragent(supplier);
        // Sum uses the nullable summing variant, whereas the sum without NDS falls back to ZERO
        // when safeSum yields no value.
        aRecord.setSum(DecimalUtils.safeSumNullable(getItems(), AbstractInvoiceItem::getSumAfterDiscount));
        aRecord.setSumWithoutNds(DecimalUtils.safeSum(getItems(), AbstractInvoiceItem::getSumWithoutNds).orElse(ZERO));
        // The default store wins over the item stores; with no default store and no items, store
        // info is left unset.
        if (defaultStore != null) {
            aRecord.setStoreInfo(Arrays.asList(defaultStore));
        } else {
            if (items != null && !items.isEmpty()) {
                aRecord.setStoreInfoFromItems(getCommentItems());
            }
        }
        return aRecord;
    }

    @Override
    protected void doUndoProcess() {
        // Undoing processing has no other effect here than removing transactions; the filter in
        // removeDocumentAccountingTransactions decides which ones survive.
        removeDocumentAccountingTransactions();
    }

    @Override
    protected void removeDocumentAccountingTransactions() {
        TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
        // Transactions that isTransactionShouldBePreserved accepts are dropped from the delete
        // list, so a manual payment or an imported bank statement linked to the document outlives
        // the undo.
        List<AccountingTransaction> transactions = dao.getByDocument(this).stream()
                .filter(transaction -> !isTransactionShouldBePreserved(transaction))
                .collect(Collectors.toList());

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.deleteAll(transactions);
    }

    /**
     * Returns true for transactions that must be kept when the document's transactions are removed
     * (manual payment transactions).
     */
    protected boolean isTransactionShouldBePreserved(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        return isManualPaymentTransaction(transaction);
    }

    public boolean isPaymentTransaction(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        return isManualPaymentTransaction(transaction)
                || isAutoPaymentTransaction(transaction);
    }

    public boolean isManualPaymentTransaction(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        // IMPORTED_BANK_STATEMENT counts as a manual payment for every document type, in addition
        // to the type-specific manual payment type.
        return transaction.getType() == getType().getManualPaymentTransactionsType()
                || transaction.getType() == TransactionType.IMPORTED_BANK_STATEMENT;
    }

    /**
     * Returns true, if transactions passed as a parameter is automatically-created transaction, based on
     * related document's information.
     * @param transaction transactions in question.
     */
    public boolean isAutoPaymentTransaction(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        return transaction.getType() == getType().getAutoPaymentTransactionsType();
    }

    protected void roundItem(TItem item) {
        // After the superclass rounding, the sum, the sum without NDS and the discount sum are
        // each rounded with the money strategy.
        super.roundItem(item);
        item.setSum(MATH_MONEY_STRATEGY.round(item.getSum()));
        item.setSumWithoutNds(MATH_MONEY_STRATEGY.round(item.getSumWithoutNds()));
        item.setDiscountSum(MATH_MONEY_STRATEGY.round(item.getDiscountSum()));
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        // Both the default store and each item store are passed through the mapping, including
        // null ones, so the mapping itself decides what a null store becomes.
        this.defaultStore = storesMapping.getNewStore(this.defaultStore);
        if (items != null) {
            for (TItem item : items) {
                item.setStore(storesMapping.getNewStore(item.getStore()));
            }
        }
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Only checked when a default store exists; each mismatching item adds its own error
        // instead of throwing, and an item with no store also mismatches because equals on null is
        // false.
        if (defaultStore != null && items != null && !items.isEmpty()) {
            for (TItem item : items) {
                if (!defaultStore.equals(item.getStore())) {
                    info.error(getMessage(
                            Document_store_not_matches_item_store,
                            item.getNum(), getEnumName(getType()), getDocumentNumber()
                    ));
                }
            }
        }
    }

    @Override
    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
        // Runs before any other check, so an empty document moving to PROCESSED fails here even if
        // it also lacks a supplier.
        if (newStatus == DocumentStatus.PROCESSED && CollectionUtils.isEmpty(items)) {
            throw error(Document_is_empty_unable_to_process);
        }

        validateSupplier(newStatus);

        validateStore(newStatus);

        validateInvoiceUniqueness();

        // The previously persisted state is loaded by id only for document types that have a
        // manual payment transaction type.
        if (getType().getManualPaymentTransactionsType() != null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            @SuppressWarnings("unchecked")
            AbstractInvoiceDocument<TItem> oldDocument = em.get(AbstractInvoiceDocument.class, getId());

            // The supplier-change and unprocess restrictions apply only when the document already
            // has manual payment transactions.
            if (!Iterables.isEmpty(DocumentHelper.getManualPaymentTransactions(this))) {
                validateManuallyPayedDocument(newStatus, oldDocument);
            }
        }
        super.validateOnUserSave(newStatus);
    }

    protected void validateManuallyPayedDocument(@Nullable DocumentStatus newStatus, @Nullable AbstractInvoiceDocument<TItem> oldDocument) {
        // A document that was PROCESSED and stays PROCESSED may not switch supplier; for example,
        // replacing supplier X with Y fails, while keeping X passes. A null old document skips
        // both checks.
        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED && newStatus == DocumentStatus.PROCESSED && !Objects.equals(oldDocument.getSupplier(), getSupplier())) {
            throw error(Document_cannot_change_supplier_due_to_payment_transactions);
        }
        // A PROCESSED document with manual payments cannot be moved to any other status, including
        // a null new status.
        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED && newStatus != DocumentStatus.PROCESSED) {
            throw error(Document_cannot_unprocess_due_to_payment_transactions);
        }
    }

    protected void validateSupplier(@Nullable DocumentStatus newStatus) {
        if (newStatus == DocumentStatus.PROCESSED && getSupplier() == null) {
            throw error(getErrorForMissingSupplier());
        }
    }

    protected void validateInvoiceUniqueness() {
        // The check runs only when warnings are enabled, a supplier is set, the invoice number is
        // non-empty and the property switch is on; otherwise duplicates are accepted silently.
        if (getValidationContext().isEnableWarnings() && supplier != null) {
            if (!Strings.isNullOrEmpty(invoice)
                    && RestoServiceLocator.get(RestoProperties.class).isEnabledInvoicesUniquenessCheck()) {

                // The repository key is the year of the incoming date plus the supplier and
                // invoice pair, so documents with the same invoice from another year do not
                // conflict.
                int year = DateUtils.toLocalDate(getDateIncoming()).getYear();
                Collection<InvoiceRepositoryValue> matchedDocuments = RestoServiceLocator.
                        get(DocumentInfoRepositoryManager.class)
                        .getFromRepository(InvoiceRepository.class, getClass(), InvoiceRepositoryValue.class,
                                new YearKey<>(year, Pair.create(supplier, invoice)));
                if (matchedDocuments != null) {
                    // The document's own stored entry is removed by id, so saving an existing
                    // document again does not match itself.
                    matchedDocuments = matchedDocuments.stream().filter(
                            doc -> !Objects.equals(doc.getDocumentId(), this.getId())
                    ).collect(Collectors.toList());
                }

                if (matchedDocuments != null && !matchedDocuments.isEmpty()) {
                    // Each conflicting document becomes one line with its localized type, number
                    // and incoming date, and the lines are joined with newlines.
                    String body = matchedDocuments
                            .stream()
                            .map(document -> getMessage(
                                    DocumentInvoiceDescriptionTypeNumberDate,
                                    getEnumName(document.getDocumentType()),
                                    document.getDocumentNumber(),
                                    document.getDateIncoming())
                            ).collect(Collectors.joining("\n"));

                    throw DisplayableException.build(null, true, body, DocumentWithSuchInvoiceAlreadyExists,
                            invoice);
                }
            }
        }
    }

    protected void validateStore(@Nullable DocumentStatus newStatus) {
        // Subclasses enable this check by overriding isStoreRequired.
        if (!isStoreRequired()) {
            return;
        }

        // Only relevant without a default store; item numbers lacking a store are listed, for
        // example items 2 and 5 give "2, 5", and an empty list means every item has a store.
        if (newStatus == DocumentStatus.PROCESSED && getDefaultStore() == null) {
            String itemsWithoutStoreString = items
                    .stream()
                    .filter(item -> item.getStore() == null)
                    .map(item -> String.format("%d", item.getNum()))
                    .collect(Collectors.joining(", "));

            if (!StringUtils.isEmpty(itemsWithoutStoreString)) {
                throw error(StoreNotSpecifiedForItems, itemsWithoutStoreString);
            }
        }
    }

    /**
     * Hook for subclasses; the base document never demands a store.
     */
    protected boolean isStoreRequired() {
        return false;
    }

    /**
     * Hook letting subclasses report a different message when the supplier is missing on
     * processing.
     */
    protected RestoServerErrors getErrorForMissingSupplier() {
        return RestoServerErrors.Document_supplier_is_missed;
    }

    /**
     * Payment hook for subclasses; does nothing by default.
     */
    public void onPayment(AccountingTransaction at) {

    }

    /**
     * Payment hook for subclasses; does nothing by default.
     */
    public void onPayment(AccountingTransaction outgoingPayment, AbstractInvoiceDocument<?> incomingPayment) {

    }

    /**
     * True only when all conditions hold: a default store with a representative supplier, a
     * supplier that represents a store, and a single department.
     */
    public boolean isInternalTransfer() {
        User supplierUser = getSupplier();
        Store store = getDefaultStore();
        DepartmentEntity department = getSingleDepartment();
        return store != null && store.getRepresentativeSupplier() != null && supplierUser != null && supplierUser.isRepresentsStore() && department != null;
    }

    //Note: strict version gets types which are never null; throws certain exception at runtime if no
    //corresponding payment transaction type exists...
    @org.jetbrains.annotations.NotNull
    public TransactionType getAutoPaymentTransactionsTypeStrict() {
        // Unlike the plain type lookup, these strict getters never return null and throw instead,
        // naming the document type and class.
        return assertPaymentTransactionTypeIsNotNull(getType().getAutoPaymentTransactionsType());
    }

    @org.jetbrains.annotations.NotNull
    public TransactionType getManualPaymentTransactionsTypeStrict() {
        return assertPaymentTransactionTypeIsNotNull(getType().getManualPaymentTransactionsType());
    }

    @org.jetbrains.annotations.NotNull
    private TransactionType assertPaymentTransactionTypeIsNotNull(@Nullable TransactionType paymentTransactionType) {
        if (paymentTransactionType == null) {
            throw RestoException.format("Payment type cannot be null for invoice document type %s (class %s): %s",
                    getType(), getType().getDocumentClass().getSimpleName(), this);
        }
        return paymentTransactionType;
    }

    @Nullable
    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(@Nullable Date dueDate) {
        // Stores a copy, so later changes to the caller's Date object do not alter the document.
        this.dueDate = DateUtils.copyDate(dueDate);
    }

    @Nullable
    public Date getManualPaymentDate() {
        return manualPaymentDate;
    }

    public void setManualPaymentDate(@Nullable Date manualPaymentDate) {
        this.manualPaymentDate = DateUtils.copyDate(manualPaymentDate);
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        // Unlike the other setters, the change is wrapped between the inherited updating() and
        // update() calls.
        updating();
        this.supplier = supplier;
        update();
    }

    @Override
    protected List<TItem> getModifiableItems() {
        return items;
    }

    @Override
    public Store getDefaultStore() {
        return defaultStore;
    }

    public void setDefaultStore(Store defaultStore) {
        // Items are not touched here; a mismatch between this store and item stores only shows up
        // in validate.
        this.defaultStore = defaultStore;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        // Uniqueness is not checked here but only during validateOnUserSave.
        this.invoice = invoice;
    }
}
