/*
 * Models a returned invoice: goods or dishes coming back, optionally linked to an outgoing invoice
 * by id. Partial processing turns each positive-amount item into saved accounting transactions.
 * Each such item gets an optional VAT posting, then a write-off chosen by the processing mode,
 * then a revenue posting. Comparisons of items and headers decide whether an edited document can
 * be reprocessed only partly. A nested loader widens date-filtered loading so that returns whose
 * linked outgoing invoice falls in the interval are included too.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.IncomingReturnedInvoiceListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.IncomingReturnInvoiceHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * Возвратная накладная. Работает в нескольких режимах (см. {@link #processingMode}),
 * которые задают способ учета возврата.
 * <p/>
 * Возвраты бывают {@link #isAutomatic автоматически генерируемыми} и обычными. Возврат может ссылаться
 * на расходную накладную ({@link #outgoingInvoiceId}).
 *
 */
@RootCachedEntity(loader = IncomingReturnedInvoice.LinkedIncomingReturnedInvoiceLoader.class)
@AccessType("field")
@Entity
@TableIndexes(
        @TableIndex(columnNames = {"outgoingInvoiceId"})
)
public class IncomingReturnedInvoice extends AbstractOutgoingDocument<IncomingReturnedInvoiceItem>
        implements ProducerDocument<IncomingReturnedInvoice, IncomingReturnedInvoiceItem>,
        PartiallyProcessableDocument<IncomingReturnedInvoiceItem, IncomingReturnInvoiceHeader>, AssemblyWriteoffDocument<IncomingReturnedInvoiceItem>  {

    /** Ссылка на расходную накладную. */
    public static final Property<Guid> OUTGOING_INVOICE_ID = new Property<Guid>("outgoingInvoiceId");

    /** Guid расходной накладной, к которой относится возврат. */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid outgoingInvoiceId;

    /** Id смены. */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid sessionId;

    /** Признак автоматически генерируемого возврата. */
    @DefaultBool(false)
    private Boolean isAutomatic = false;

    /** Признак возможности редактирования документа. */
    @DefaultBool(true)
    private Boolean editable = true;

    /** @see IncomingReturnedInvoiceProcessingMode */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    @org.jetbrains.annotations.NotNull
    private IncomingReturnedInvoiceProcessingMode processingMode;

    // A return names no receiving user as counterparty, so this always returns null.
    @Override
    @Nullable
    public User getCounteragentTo() {
        return null;
    }

    // No-argument constructor for reflective creation; the processing mode stays null until it is
    // set, and the switch in processItemWriteoff needs it to be non-null.
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected IncomingReturnedInvoice() {
        this.processingMode = null;
    }

    // Accounts go to the superclass. A null revenueDebitAccount is allowed here and is resolved
    // later, on the first processed item in doProcessPartially.
    public IncomingReturnedInvoice(@org.jetbrains.annotations.NotNull Date dateIncoming, @Nullable User supplier,
                                   @org.jetbrains.annotations.NotNull String documentNumber,
                                   @Nullable Account revenueAccount, @Nullable Account accountTo,
                                   @Nullable Account revenueDebitAccount, @Nullable Guid outgoingInvoiceId,
                                   @org.jetbrains.annotations.NotNull IncomingReturnedInvoiceProcessingMode processingMode,
                                   boolean isAutomatic, boolean editable) {
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
        this.outgoingInvoiceId = outgoingInvoiceId;
        this.processingMode = processingMode;
        this.isAutomatic = isAutomatic;
        this.editable = editable;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.INCOMING_RETURNED_INVOICE_REVENUE;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_RETURNED_INVOICE;
    }

    // Delegates to DocumentProducerHelper to carry producer data over from the previous version of
    // the document; oldDocument may be null.
    public void restoreProducers(@Nullable IncomingReturnedInvoice oldDocument) throws IllegalArgumentException {
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    // Only RETURN_GOOD gets its own transaction type; RETURN_DISH and DO_NOT_RETURN both map to
    // INCOMING_RETURNED_INVOICE.
    @Override
    public TransactionType getWriteoffTransactionType() {
        return processingMode == IncomingReturnedInvoiceProcessingMode.RETURN_GOOD
                ? TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD : TransactionType.INCOMING_RETURNED_INVOICE;
    }

    // The store is taken from the item rather than the header, so one invoice can return goods to
    // several stores.
    public Store getStoreFromForItem(IncomingReturnedInvoiceItem item) {
        return item.getStore();
    }

    // The supplier check runs before any transaction is saved, so a non-automatic invoice without
    // a supplier fails with nothing posted.
    @Override
    protected void doProcessPartially(Collection itemsToProcess) {
        if (!isAutomatic() && getSupplier() == null)
            throw DisplayableException.error(RestoServerErrors.Document_supplier_is_missed);

        for (IncomingReturnedInvoiceItem item : (Collection<IncomingReturnedInvoiceItem>) itemsToProcess) {
            Store store = item.getStore();
            // Items with zero or negative amount produce no postings at all; for example, an item
            // with amount 0 is skipped entirely.
            if (item.getAmount().signum() > 0) {
                Account ndsAccount = StoreUtil.getNdsAccount(store);
                // A VAT posting is made only when the item's store has a VAT account and the item
                // VAT sum is non-zero. It debits the outgoing VAT account and credits the store's
                // VAT account, both for the item's product and amount.
                if (ndsAccount != null && !DecimalUtils.isZero(item.getSumNds())) {
                    TransactionSettings settings = new TransactionSettings(dateIncoming, getNdsTransactionType(),
                            /* DEBIT */ new AccountingTransactionPart(getOutgoingNdsAccount(), item.getProduct(), item.getAmount()),
                            /* CREDIT */ new AccountingTransactionPart(ndsAccount, item.getProduct(), item.getAmount()),
                            item.getSumNds())
                            .department(item.getStore().getDepartment())
                            .sessionId(getSessionId());
                    AccountingTransaction transaction = new AccountingTransaction(settings, this, item);
                    transaction.save();
                }

                // The write-off runs after the VAT posting and before the revenue posting for the
                // same item.
                processItemWriteoff(item);

                //Если доходный счет не задан, рассчитываем его здесь
                if (revenueDebitAccount == null) {
                    revenueDebitAccount = isAutomatic()
                            ? CafeSetup.getCafe().getChartOfAccounts().getRevenueIncoming()
                            : DocumentHelper.getRevenueDebitAccountFor(getType(), getSupplier());
                }

                /* проводки по доходу */
                TransactionSettings settings = new TransactionSettings(dateIncoming, getRevenueTransactionType(),
                        /* DEBIT */ new AccountingTransactionPart(revenueDebitAccount, getSupplier()),
                        /* CREDIT */ new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),
                        getRevenueSum(item))
                        .department(store.getDepartment())
                        .sessionId(getSessionId());
                saveTransaction(item, settings);
            }
        }
    }

    // Chooses how the returned item leaves the books according to processingMode; it is called
    // once per positive-amount item from doProcessPartially.
    protected void processItemWriteoff(IncomingReturnedInvoiceItem item) {
        switch (processingMode) {
            case RETURN_DISH:
                // RETURN_DISH needs the item's income sum; requireNonNull throws
                // NullPointerException with this message when it is missing. The posting debits
                // accountTo against the supplier and credits the item's store for the product and
                // amount at that income sum. No department is set here.
                BigDecimal incomeSum = Objects.requireNonNull(item.getIncomeSum(), String.format("IncomingReturnedInvoiceItem incomeSum %s must be not null for store cost affected invoice %s", item, invoice));
                TransactionSettings settings = new TransactionSettings(dateIncoming, TransactionType.INCOMING_RETURNED_INVOICE,
                        /* DEBIT */ new AccountingTransactionPart(accountTo, getSupplier()),
                        /* CREDIT */ new AccountingTransactionPart(item.getStore(), item.getProduct(), item.getAmount()),
                        incomeSum)
                        .sessionId(getSessionId());
                AccountingTransaction transaction = new AccountingTransaction(settings, this, item);
                transaction.save();
                break;
            case RETURN_GOOD:
                // RETURN_GOOD hands the item to AssemblyChartWriteoffEventProcessor, passing this
                // document, the item and the flag true.
                AssemblyChartWriteoffEventProcessor eventProcessor = new AssemblyChartWriteoffEventProcessor(this, item, true);
                eventProcessor.process();
                break;
            // In DO_NOT_RETURN mode only the VAT and revenue postings made by the caller remain.
            case DO_NOT_RETURN:
                //ничего делать не нужно
                break;
            // Any enum constant not handled above fails immediately instead of silently posting
            // nothing.
            default:
                throw new EnumNotImplementedException(processingMode);
        }
    }

    // Sales processing is not part of a returned invoice; any call throws.
    @Override
    protected void processSales(Collection itemsToProcess) {
        throw new UnsupportedOperationException();
    }

    // Automatic returns skip supplier validation, matching the supplier check in
    // doProcessPartially.
    @Override
    protected void validateSupplier(@Nullable DocumentStatus newStatus) {
        if (!isAutomatic()) {
            super.validateSupplier(newStatus);
        }
    }

    // Beyond the base comparison, income price and income sum are compared with DecimalUtils and
    // the producer with Objects.equals. A difference in any of these makes the pair
    // non-equivalent.
    protected boolean areItemsEquivalent(IncomingReturnedInvoiceItem item, IncomingReturnedInvoiceItem oldItem) {
        return super.areItemsEquivalent(item, oldItem) &&
                DecimalUtils.areEqual(item.getIncomePrice(), oldItem.getIncomePrice()) &&
                DecimalUtils.areEqual(item.getIncomeSum(), oldItem.getIncomeSum()) &&
                Objects.equals(item.getProducer(), oldItem.getProducer());
    }

    // Partial reprocessing is allowed only when mode, session and linked outgoing invoice are
    // unchanged, because each affects every item's postings. The cast assumes oldDocument is an
    // IncomingReturnedInvoice.
    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument oldDocument) {
        IncomingReturnedInvoice oldInvoice = (IncomingReturnedInvoice) oldDocument;
        return super.isPartialReprocessingSupported(oldInvoice) &&
                this.getProcessingMode() == oldInvoice.getProcessingMode() &&
                Objects.equals(this.getSessionId(), oldInvoice.getSessionId()) &&
                Objects.equals(this.getOutgoingInvoiceId(), oldInvoice.getOutgoingInvoiceId());
    }

    // Headers also count as different when the revenue account, linked outgoing invoice, revenue
    // debit account or processing mode changed.
    @Override
    protected boolean areDocumentHeadersEqual(ProcessableDocument oldDocument) {
        IncomingReturnedInvoice oldInvoice = (IncomingReturnedInvoice) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument) &&
                Objects.equals(this.getRevenueAccount(), oldInvoice.getRevenueAccount()) &&
                Objects.equals(this.getOutgoingInvoiceId(), oldInvoice.getOutgoingInvoiceId()) &&
                Objects.equals(this.getRevenueDebitAccount(), oldInvoice.getRevenueDebitAccount()) &&
                this.getProcessingMode() == oldInvoice.getProcessingMode();
    }

    // Narrows the inherited addItem to this document's item type.
    public void addItem(@org.jetbrains.annotations.NotNull IncomingReturnedInvoiceItem item) {
        super.addItem(item);
    }

    // The helper returns a raw map, which is passed through unchecked as a map of WithProducer by
    // id.
    @Override
    @org.jetbrains.annotations.NotNull
    public Map<Guid, WithProducer> getItemsWithProducer() {
        Map map = DocumentProducerHelper.getItemsWithProducer(IncomingReturnedInvoice.this);
        return map;
    }

    @Nullable
    public Guid getOutgoingInvoiceId() {
        return outgoingInvoiceId;
    }

    public void setOutgoingInvoiceId(@org.jetbrains.annotations.NotNull Guid outgoingInvoiceId) {
        this.outgoingInvoiceId = outgoingInvoiceId;
    }

    // Builds the list record from the base record, then adds a caption naming the linked outgoing
    // invoice's number and date formatted with DateUtils.DATE_FORMAT. With no link, or when the
    // DAO finds no such document, the caption stays unset.
    @Override
    public IncomingReturnedInvoiceListRecord createRecord() {
        IncomingReturnedInvoiceListRecord record = new IncomingReturnedInvoiceListRecord();
        record.copyFrom(super.createRecord());
        if (outgoingInvoiceId != null) {
            DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
            OutgoingInvoice outgoingInvoice = documentsDao.getDocument(OutgoingInvoice.class, outgoingInvoiceId);
            if (outgoingInvoice != null) {
                record.setOutgoingInvoiceCaption(LocalizationUtil.getMessage(
                        RestoServerResources.RETURNEDINVOICE_DATE, outgoingInvoice.getDocumentNumber(),
                        DateUtils.DATE_FORMAT.format(outgoingInvoice.getDateIncoming())));
            }
        }
        return record;
    }

    @Override
    public IncomingReturnInvoiceHeader getHeader() {
        return new IncomingReturnInvoiceHeader(this);
    }

    @Override
    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }

    // Returned invoices are never marked corrected; setCorrected below throws for any value.
    @Override
    public boolean isCorrected() {
        return false;
    }

    @Override
    public void setCorrected(boolean corrected) {
        throw new UnsupportedOperationException();
    }

    // The change is wrapped in updating() and update() so the document registers the modification.
    @Override
    public void setSessionId(@Nullable Guid sessionId) {
        updating();
        this.sessionId = sessionId;
        update();
    }

    // Boolean.TRUE.equals makes a null stored value read as false.
    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.isAutomatic = automatic;
        update();
    }

    // A null stored value reads as false here, even though the field defaults to true.
    @Override
    public boolean isEditable() {
        return Boolean.TRUE.equals(editable);
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public IncomingReturnedInvoiceProcessingMode getProcessingMode() {
        return processingMode;
    }

    public void setProcessingMode(@org.jetbrains.annotations.NotNull IncomingReturnedInvoiceProcessingMode processingMode) {
        this.processingMode = processingMode;
    }

    // The document is not tied to an operational day.
    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    // The item number is items.size() + 1, so the first item gets 1. Both units are the product's
    // main unit, and the container is the product's default.
    public IncomingReturnedInvoiceItem addItem(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull Store store,
                                               @org.jetbrains.annotations.NotNull BigDecimal price, @org.jetbrains.annotations.NotNull BigDecimal amount,
                                               @org.jetbrains.annotations.NotNull BigDecimal sum, @org.jetbrains.annotations.NotNull BigDecimal discountSum,
                                               @Nullable User producer,
                                               @org.jetbrains.annotations.NotNull BigDecimal incomePrice, @org.jetbrains.annotations.NotNull BigDecimal incomeSum,
                                               @org.jetbrains.annotations.NotNull BigDecimal ndsSum,
                                               @org.jetbrains.annotations.NotNull BigDecimal ndsPercent, @Nullable ProductSize productSize,
                                               @org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        IncomingReturnedInvoiceItem item = new IncomingReturnedInvoiceItem(items.size() + 1,
                product, store, price, amount, sum, product.getMainUnit(), product.getMainUnit(), product.getDefaultContainerId(),
                this, producer, incomePrice, incomeSum, productSize, amountFactor);
        // The discount is set first because getSumAfterDiscount depends on it.
        item.setDiscountSum(discountSum);
        // Net sum is the sum after discount minus VAT; for example, 118 after discount with 18 VAT
        // gives 100.
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(ndsSum));
        item.setNdsPercent(ndsPercent);
        // The VAT percent is set first so that the recomputed price without VAT uses the new net
        // sum and percent.
        item.recomputeAndUpdatePriceWithoutNds();
        addItem(item);
        return item;
    }

    // Loader used by the cached entity. A date-filtered load also picks up returns linked to
    // outgoing invoices dated inside the interval, even when the return's own date is outside it.
    @SuppressWarnings("unused")
    public static class LinkedIncomingReturnedInvoiceLoader extends LoadedDocuments.Loader {

        @org.jetbrains.annotations.NotNull
        @Override
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            // Subquery selecting ids of outgoing invoices whose incoming date lies in the
            // interval, with inclusiveness taken from the loader's inclusive flag.
            DetachedCriteria criteria = DetachedCriteria.forClass(OutgoingInvoice.class)
                    .setProjection(OutgoingInvoice.ID.value())
                    .add(createDateCriterion(dateInterval, IncomingInvoice.DATE_INCOMING, inclusive));
            // Either the base date criterion or a link to one of those outgoing invoices is enough
            // for a return to match.
            return HibernateUtil.or(super.createFilterCriterion(dateInterval),
                    IncomingReturnedInvoice.OUTGOING_INVOICE_ID.isIn(criteria));
        }
    }
}
