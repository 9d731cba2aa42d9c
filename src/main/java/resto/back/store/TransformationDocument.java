/*
 * A document that takes ingredient lines from one store and produces an amount of one product in
 * another store, posting accounting transactions when it is processed. doProcess posts a single
 * transaction that credits storeTo with the header product and amount. doProcessPartially posts
 * each given line, either through an assembly-chart writeoff processor or as a plain
 * TRANSFORMATION transaction from storeFrom. The assemblyChartWriteoff flag chooses between these
 * two paths. It defaults from RestoProperties and onBeforeUserSave resets it to the stored value,
 * so user saves never change it.
 */
package resto.back.store;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.SingleProductProcessingDocumentListRecord;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.TransformationDocumentHeader;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

/**
 * Приходно-расходный документ, расчитываемый по одному продукту.
 * 
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class TransformationDocument extends AbstractSingleProductProcessingDocument<TransformationDocumentItem>
        implements PartiallyProcessableDocument<TransformationDocumentItem, TransformationDocumentHeader>, AssemblyWriteoffDocument<TransformationDocumentItem>,
        ProducerDocument<TransformationDocument, TransformationDocumentItem>,
        WithProducer {

    /**
     * Mapped by TransformationDocumentItem.document, so each item's own document field must point
     * to this document for the link to persist. With DELETE_ORPHAN, removing an item from this
     * list deletes its row. Items are ordered by DocumentItem.NumComparator.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "document", fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private final List<TransformationDocumentItem> items = Lists.newArrayList();

    /**
     * Passed into every transaction this document posts, in both doProcess and doProcessPartially.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    protected Guid sessionId;

    /**
     * Read by createRecord for the list record. The setter wraps the change in
     * updating()/update().
     */
    @DefaultBool(false)
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isAutomatic = false;
    @DefaultBool(true)
    private boolean editable = true;

    /**
     * Производитель
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User producer;

    /** Флаг списания ингредиентов по технологической карте. */
    @DefaultBool(false)
    private boolean assemblyChartWriteoff = isNewDocumentWriteoffByAssemblyChart();

    /**
     * Used for persistence loading. The field initializer of assemblyChartWriteoff still runs
     * here, so RestoServiceLocator must be able to supply RestoProperties whenever an instance is
     * created.
     */
    protected TransformationDocument() {
    }

    /**
     * amount is the quantity of product produced into storeTo, measured in the product's main
     * unit.
     */
    public TransformationDocument(
            @org.jetbrains.annotations.NotNull Date dateIncoming,
            @org.jetbrains.annotations.NotNull String documentNumber,
            Store storeFrom,
            Store storeTo,
            @org.jetbrains.annotations.NotNull Product product,
            @org.jetbrains.annotations.NotNull BigDecimal amount,
            boolean assemblyChartWriteoff) {
        super(documentNumber, dateIncoming, storeFrom, storeTo, product, amount);
        // Runs after the field initializer, so the explicit argument replaces the property-derived
        // default.
        this.assemblyChartWriteoff = assemblyChartWriteoff;
        setAmountUnit(product.getMainUnit());
    }

    @Override
    protected void doProcess() {
        super.doProcess();

        // The storeFrom part has no product or amount. The storeTo part carries the header product
        // and its full amount, so this transaction records only the output side.
        AccountingTransaction tr = new AccountingTransaction(new TransactionSettings(
                getDateIncoming(),
                TransactionType.TRANSFORMATION,
                new AccountingTransactionPart(super.getStoreFrom(),
                        null,
                        null),
                new AccountingTransactionPart(super.getStoreTo(),
                        getProduct(),
                        getAmount()))
                .sessionId(getSessionId()),
                this);
        tr.save();
    }

    /**
     * Builds the list record from the base record, then adds the flags and the weight figures.
     */
    @Override
    public AccountingDocumentListRecord createRecord() {

        //super.createRecord() всегда возвращает базовую версию, а не конкретный тип
        SingleProductProcessingDocumentListRecord result = new SingleProductProcessingDocumentListRecord();
        result.copyFrom(super.createRecord());

        result.setEditable(isEditable());
        result.setAutomatic(isAutomatic());
        result.setDisableUserSaving(getDisableUserSaving());
        final BigDecimal amountOut = getAmount();
        // The division is skipped for a zero amount to avoid dividing by zero. For example, 12 kg
        // of ingredients for an amount of 10 gives an average weight of 1.2.
        if (!DecimalUtils.isZero(amountOut)) {
            result.setAverageWeight(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(calculateWeightIn(), amountOut));
        }
        //noinspection ConstantConditions
        result.setDeviationWeight(getProduct().getUnitWeight().subtract(result.getAverageWeight()));
        return result;
    }

    @Override
    protected String getRecordSummaryDelimiter() {
        return "<-";
    }

    /**
     * The cast assumes oldDocument is a TransformationDocument. The method returns false if the
     * headers, product, either store, the amount or the writeoff flag differ between the two
     * versions.
     */
    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument oldDocument) {
        TransformationDocument doc = (TransformationDocument) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument)
                && Objects.equal(getProduct(), doc.getProduct())
                && Objects.equal(getStoreFrom(), doc.getStoreFrom())
                && Objects.equal(getStoreTo(), doc.getStoreTo())
                && DecimalUtils.areEqual(getAmount(), doc.getAmount())
                && isAssemblyChartWriteoff() == doc.isAssemblyChartWriteoff();
    }

    /**
     * Проводит только указанные строки документа.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doProcessPartially(Collection items) {
        // The flag is read on every iteration, and each line produces its own posting.
        for (TransformationDocumentItem researchItem : (Collection<TransformationDocumentItem>) items) {
            if (isAssemblyChartWriteoff()){
                // The false argument is passed to the processor as given. The incoming product is
                // overridden with the header product, so the written-off ingredients are posted as
                // producing that product.
                AssemblyChartWriteoffEventProcessor eventProcessor =
                    new AssemblyChartWriteoffEventProcessor(this, researchItem, false);
                eventProcessor.getEvent().setIncomingOverrideProduct(this.getProduct());
                eventProcessor.process();
            }else {
                // The storeFrom part carries this line's product and amount. The storeTo part
                // names the header product with a null amount. Passing researchItem ties the
                // transaction to this line.
                new AccountingTransaction(new TransactionSettings(
                    getDateIncoming(),
                    TransactionType.TRANSFORMATION,
                    new AccountingTransactionPart(getStoreFrom(),
                        researchItem.getProduct(),
                        researchItem.getAmount()),
                    new AccountingTransactionPart(getStoreTo(),
                        getProduct(),
                        null))
                    .sessionId(getSessionId()),
                    this, researchItem)
                    .save();
            }
        }
    }

    @SuppressWarnings({"RefusedBequest", "MethodOverridesInaccessibleMethodOfSuper"})
    @Override
    public DocumentType getType() {
        return DocumentType.TRANSFORMATION_DOCUMENT;
    }

    @Override
    protected List<TransformationDocumentItem> getModifiableItems() {
        // Returns the live list rather than a copy, so changes made through it are persisted by
        // the cascade.
        return items;
    }

    /**
     * Only appends the item. The item's document reference is set by its constructor or by
     * setDocument, not here.
     */
    public void addItem(@org.jetbrains.annotations.NotNull TransformationDocumentItem item) {
        items.add(item);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    protected BigDecimal calculateWeightOut() {
        // Turns a null product weight into IllegalStateException, so callers always receive a
        // value.
        final BigDecimal weight = calculateProductWeight();
        if (weight == null) {
            throw new IllegalStateException();
        } else {
            return weight;
        }
    }

    @org.jetbrains.annotations.NotNull
    @Override
    protected BigDecimal calculateWeightIn() {
        // Same guard for the ingredient weight, which createRecord divides by the output amount.
        final BigDecimal weight = calculateIngredientsWeight();
        if (weight == null) {
            throw new IllegalStateException();
        } else {
            return weight;
        }
    }

    @Override
    public TransformationDocumentHeader getHeader() {
        return new TransformationDocumentHeader(this);
    }

    @Override
    public void onBeforeUserSave(AbstractDocument oldDocument, DocumentStatus newStatus) {
        // A new document takes its flag from the current property. An existing one keeps its
        // stored flag: if the stored value is false and the edit says true, the flag is set back
        // to false before the superclass save logic runs.
        if (oldDocument == null) {
            this.setAssemblyChartWriteoff(isNewDocumentWriteoffByAssemblyChart());
        } else if (((TransformationDocument) oldDocument).isAssemblyChartWriteoff() != this.isAssemblyChartWriteoff()) {
            this.setAssemblyChartWriteoff(((TransformationDocument) oldDocument).isAssemblyChartWriteoff());
        }
        super.onBeforeUserSave(oldDocument, newStatus);
    }

    @Deprecated
    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    /**
     * Adds no document-specific validation.
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {

    }

    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isCorrected() {
        return false;
    }

    /**
     * Corrections are not supported: isCorrected is always false and this setter always throws.
     */
    @Override
    public void setCorrected(boolean corrected) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        // Uses the same transaction type as the postings in doProcess.
        return TransactionType.TRANSFORMATION;
    }

    @Override
    public Account getAccountTo() {
        return getStoreTo();
    }

    /**
     * The item is ignored, so every line is written off from the header storeFrom.
     */
    public Store getStoreFromForItem(TransformationDocumentItem item) {
        return this.getStoreFrom();
    }

    @Override
    public User getCounteragentTo() {
        // This document has no counteragent.
        return null;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isAutomatic() {
        return isAutomatic;
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.isAutomatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    /**
     * Восстанавливает производителей с учётом предыдущей версии документа.
     * @param oldDocument документ, существовавший до текущего сохранения, или null, если документ - новый
     */
    public void restoreProducers(@Nullable TransformationDocument oldDocument) throws IllegalArgumentException {
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Map<Guid, WithProducer> getItemsWithProducer() {
        // The document itself is the only producer holder, keyed by its own id.
        return Collections.singletonMap(this.getId(), this);
    }

    @Nullable
    @Override
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    public boolean isAssemblyChartWriteoff() {
        return assemblyChartWriteoff;
    }

    public void setAssemblyChartWriteoff(boolean assemblyChartWriteoff) {
        this.assemblyChartWriteoff = assemblyChartWriteoff;
    }

    public static boolean isNewDocumentWriteoffByAssemblyChart() {
        // Reads the property on each call, so a changed setting applies to documents created or
        // first saved after the change.
        return RestoServiceLocator.get(RestoProperties.class).isNewTransformationDocumentWriteoffByAssemblyChart();
    }
}
