/*
 * Models a product write-off as a persisted document that owns an ordered list of write-off items
 * and two optional links to other documents. Items enter either through addItem with a prebuilt
 * item, or through addItemFromProduct and the overriding addItem, which number and build the item
 * themselves. On save, the base processing runs first, then the automatic transfer processing
 * stores the document as processed. The linked outgoing invoice and production document are kept
 * only as ids and are looked up through DocumentService each time they are read.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.apache.commons.lang3.Validate;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.WriteoffDocumentListRecord;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.processing.WriteoffDocumentHeader;

/**
 * Документ списания продуктов.
 */
@RootCachedEntity(loader = LoadedDocuments.Loader.class, inheritance = true)
@Entity
@AccessType("field")
@ObsoleteFields("session")
@DiscriminatorValue("WROFF")
public class WriteoffDocument extends AbstractProductsWriteoffDocument<WriteoffDocumentItem, WriteoffDocumentHeader> implements AutomaticTransferDocument {

    /**
     * Items own the foreign key (mapped by their writeoffDocument field), are loaded eagerly, kept
     * sorted by item number, and cascade every operation including orphan delete, so an item
     * dropped from this list is deleted rather than left detached.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "writeoffDocument")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<WriteoffDocumentItem> items = new ArrayList<>();

    /**
     * Id of the linked outgoing invoice; null means no link, and the invoice itself is resolved on
     * demand by getExternalOutgoingInvoice.
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid externalOutgoingInvoiceId;

    /**
     * Id of the linked production document; null means no link, resolved on demand by
     * getExternalProductionDocument.
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid externalProductionDocumentId;

    /**
     * No-argument constructor for the persistence layer, which fills the fields itself.
     */
    protected WriteoffDocument() {
    }

    public WriteoffDocument(@org.jetbrains.annotations.NotNull String documentNumber,
            @org.jetbrains.annotations.NotNull Date dateIncoming, @org.jetbrains.annotations.NotNull Store store,
            @org.jetbrains.annotations.NotNull Account accountTo) {
        // The superclass takes the date before the number, the reverse of this constructor's
        // parameter order.
        super(dateIncoming, documentNumber, store, accountTo);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.WRITEOFF_DOCUMENT;
    }

    @Override
    protected List<WriteoffDocumentItem> getModifiableItems() {
        // Returns the live collection, so changes made through the base class go straight into the
        // persisted, cascaded list.
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull final WriteoffDocumentItem item) {
        // The item must already point back to this document; otherwise Validate.isTrue throws
        // IllegalArgumentException and nothing is added.
        Validate.isTrue(equals(item.getDocument()));
        items.add(item);
    }

    /** Позволяет добавить к документу продукт. */
    public WriteoffDocumentItem addItemFromProduct(@org.jetbrains.annotations.NotNull Product product,
            @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
            BigDecimal amount) {
        // The next number is one past the current count, e.g. a document with 3 items gives the
        // new item number 4.
        final int num = items.size() + 1;
        // The quantity unit is always the product's main unit and no container is set.
        WriteoffDocumentItem item = new WriteoffDocumentItem(this, num, product, productSize, amountFactor, amount,
                product.getMainUnit(), null);

        items.add(item);

        return item;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.WRITEOFF;
    }

    @Override
    public WriteoffDocumentListRecord createRecord() {
        WriteoffDocumentListRecord record = new WriteoffDocumentListRecord();
        // Base record fields are copied first so the write-off specific fields set after them are
        // not overwritten.
        record.copyFrom(super.createRecord());
        record.setEditable(isEditable());
        record.setAutomatic(isAutomatic());
        record.setDisableUserSaving(getDisableUserSaving());
        record.setAccountTo(getAccountTo());
        return record;
    }

    @Override
    public WriteoffDocumentHeader getHeader() {
        return new WriteoffDocumentHeader(this);
    }

    @Override
    protected void processSaveOrUpdate() {
        super.processSaveOrUpdate();
        // Runs after the base save processing and asks the automatic transfer processing to save
        // this document with status PROCESSED.
        new AutomaticTransferDocumentProcessing<WriteoffDocument, WriteoffDocumentItem, WriteoffDocumentHeader>()
                .saveWithStatus(this, DocumentStatus.PROCESSED);
    }

    @Override
    @Nullable
    public OutgoingInvoice getExternalOutgoingInvoice() {
        // No caching: each call queries DocumentService by type and id and casts the result,
        // returning null only when no id is stored.
        return getExternalOutgoingInvoiceId() == null ? null
                : (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE,
                        getExternalOutgoingInvoiceId());
    }

    @Override
    public void setExternalOutgoingInvoice(@Nullable OutgoingInvoice externalOutgoingInvoice) {
        // Only the invoice id is kept; passing null clears the link.
        setExternalOutgoingInvoiceId(externalOutgoingInvoice == null ? null : externalOutgoingInvoice.getId());
    }

    @Override
    @Nullable
    public ProductionDocument getExternalProductionDocument() {
        return getExternalProductionDocumentId() == null ? null
                : (ProductionDocument) DocumentService.getDocument(DocumentType.PRODUCTION_DOCUMENT,
                        getExternalProductionDocumentId());
    }

    @Override
    public void setExternalProductionDocument(@Nullable ProductionDocument externalProductionDocument) {
        // Same id-only storage as for the invoice; null clears the link.
        setExternalProductionDocumentId(externalProductionDocument == null ? null : externalProductionDocument.getId());
    }

    @Nullable
    public Guid getExternalOutgoingInvoiceId() {
        return externalOutgoingInvoiceId;
    }

    public void setExternalOutgoingInvoiceId(@Nullable Guid externalOutgoingInvoiceId) {
        this.externalOutgoingInvoiceId = externalOutgoingInvoiceId;
    }

    @Nullable
    public Guid getExternalProductionDocumentId() {
        return externalProductionDocumentId;
    }

    public void setExternalProductionDocumentId(@Nullable Guid externalProductionDocumentId) {
        this.externalProductionDocumentId = externalProductionDocumentId;
    }

    @Override
    public WriteoffDocumentItem addItem(@org.jetbrains.annotations.NotNull Product product,
            @Nullable final ProductSize size, @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
            final BigDecimal amount) {
        // Delegates so both add paths number and build items the same way.
        return addItemFromProduct(product, size, amountFactor, amount);
    }
}
