/*
 * Stored sales document: its items get sequential numbers and the product's main unit, revenue is
 * posted as SALES_REVENUE and writeoffs as SESSION_WRITEOFF. It can be linked by id to an external
 * outgoing invoice and an external production document; the object getters resolve those ids
 * through DocumentService on every call, and the setters store only the id. Each save or update
 * runs the inherited logic first, then hands the document and its current status to
 * AutomaticTransferDocumentProcessing. The banquet flag is a nullable Boolean that isBanquet reads
 * as false when null.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.processing.SalesDocumentHeader;

/**
 * Документ реализации.
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class SalesDocument extends AbstractSalesDocument<SalesDocumentItem, SalesDocumentHeader> implements AutomaticTransferDocument {

    /**
     * Id of the linked outgoing invoice; null means no link, and getExternalOutgoingInvoice
     * returns null in that case.
     */
    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid externalOutgoingInvoiceId;

    /**
     * Id of the linked production document, resolved the same way as the outgoing invoice id.
     */
    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid externalProductionDocumentId;

    /**
     * Wrapper type, so a stored null is possible; isBanquet turns it into false.
     */
    @DefaultBool(false)
    private Boolean banquet = false;

    /**
     * No-argument constructor for the persistence layer.
     */
    protected SalesDocument() {
    }

    public SalesDocument(
            @NotNull Date dateIncoming,
            @NotNull String documentNumber,
            Account revenueAccount,
            Account accountTo,
            Account revenueDebitAccount,
            boolean banquet) {
        super(
                dateIncoming,
                documentNumber,
                revenueAccount,
                accountTo,
                revenueDebitAccount
        );
        this.banquet = banquet;
    }

    public SalesDocument(
            @NotNull Date dateIncoming,
            @NotNull String documentNumber,
            Account revenueAccount,
            Account accountTo,
            Account revenueDebitAccount) {
        // Shorter form for ordinary, non-banquet sales.
        this(dateIncoming,
                documentNumber,
                revenueAccount,
                accountTo,
                revenueDebitAccount, false);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.SALES_DOCUMENT;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.SALES_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.SESSION_WRITEOFF;
    }

    @Override
    protected SalesDocumentItem createItem(Product product,
                                           @Nullable ProductSize productSize,
                                           @NotNull BigDecimal amountFactor,
                                           Store store,
                                           BigDecimal amount, BigDecimal sum, BigDecimal discountSum, BigDecimal price) {
        // Line number is one past the current item count; both units are the product's main unit
        // and no container id is given.
        return new SalesDocumentItem(
                this,
                items.size() + 1,
                product,
                productSize,
                amountFactor,
                store,
                price,
                amount,
                sum,
                discountSum,
                product.getMainUnit(),
                product.getMainUnit(),
                null);
    }

    @Override
    protected void processSaveOrUpdate() {
        // Inherited save logic finishes first, so automatic transfer processing works with the
        // document and the status it has after that step.
        super.processSaveOrUpdate();
        new AutomaticTransferDocumentProcessing<SalesDocument, SalesDocumentItem, SalesDocumentHeader>().saveWithStatus(this, getStatus());
    }

    @Nullable
    @Override
    public OutgoingInvoice getExternalOutgoingInvoice() {
        // Each call fetches by document type and id; the cast expects the stored document to be an
        // OutgoingInvoice.
        return getExternalOutgoingInvoiceId() == null ?
                null :
                (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, getExternalOutgoingInvoiceId());
    }

    @Override
    public void setExternalOutgoingInvoice(@Nullable OutgoingInvoice externalOutgoingInvoice) {
        // Only the id is kept, so a null argument clears the link.
        setExternalOutgoingInvoiceId(externalOutgoingInvoice == null ? null : externalOutgoingInvoice.getId());
    }

    @Nullable
    @Override
    public ProductionDocument getExternalProductionDocument() {
        return getExternalProductionDocumentId() == null ?
                null :
                (ProductionDocument) DocumentService.getDocument(DocumentType.PRODUCTION_DOCUMENT, getExternalProductionDocumentId());
    }

    @Override
    public void setExternalProductionDocument(@Nullable ProductionDocument externalProductionDocument) {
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

    public boolean isBanquet() {
        // Null is treated as not a banquet, so callers always get a primitive value.
        return banquet != null ? banquet : false;
    }

    public void setBanquet(boolean banquet) {
        this.banquet = banquet;
    }

    @Override
    public SalesDocumentHeader getHeader() {
        // A new header is built from this document on each call; it is not cached.
        return new SalesDocumentHeader(this);
    }
}
