/*
 * Holds one EDI order as a row for document lists. On top of the inherited accounting list-record
 * data, it keeps the EDI system, the order status, the linked incoming invoices, the seller, the
 * payer and the delivery date. Everything is plain state with getters and setters. The only logic
 * is that the delivery date is stored as a copy.
 */
package resto.edi.documents;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AccountingDocumentListRecord;
import resto.back.store.Store;
import resto.chain.corporation.JurPerson;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.edi.systems.EdiSystem;
import resto.front.User;

/**
 * Класс для хранения данных по ЭД в БД.
 */
@DataClass
public class EdiOrderDocumentListRecord extends AccountingDocumentListRecord {
    /**
     * Set only by the public constructor. This class has no setter for it, so it stays fixed after
     * construction.
     */
    @NotNull
    private EdiSystem ediSystem; // система Edi

    /**
     * признак что документ - исходящий ЭД
     */
    private boolean ediDocument;

    @NotNull
    private EdiOrderStatus status;

    /**
     * The setter keeps the given collection reference and the getter returns that same reference,
     * so changes made through either one show up in this record.
     */
    @Nullable
    private Collection<EdiIncomingInvoice> invoiceIds;

    @Nullable
    private User seller; // поставщик-получатель
    @Nullable
    private JurPerson payer; // предприятие-плательщик (покупатель)
    @Nullable
    private Date deliveryDate;

    @ConstructorWithoutArgs
    protected EdiOrderDocumentListRecord() {
    }

    /**
     * Sets only the two required fields. ediDocument starts false, and the nullable fields start
     * null.
     */
    public EdiOrderDocumentListRecord(@NotNull EdiSystem ediSystem, @NotNull EdiOrderStatus status) {
        this.status = status;
        this.ediSystem = ediSystem;
    }

    public boolean isEdiDocument() {
        return ediDocument;
    }

    public void setEdiDocument(boolean ediDocument) {
        this.ediDocument = ediDocument;
    }

    @Override
    public void setStoreTo(@Nullable Store storeTo) {
        super.setStoreTo(storeTo);
    }

    @NotNull
    public EdiOrderStatus getStatus() {
        return status;
    }

    public void setStatus(@NotNull EdiOrderStatus status) {
        this.status = status;
    }

    @Nullable
    public User getSeller() {
        return seller;
    }

    public void setSeller(@Nullable User seller) {
        this.seller = seller;
    }

    @Nullable
    public JurPerson getPayer() {
        return payer;
    }

    public void setPayer(@Nullable JurPerson payer) {
        this.payer = payer;
    }

    @Nullable
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(@Nullable Date deliveryDate) {
        // Stores a clone, so later changes to the caller's Date object do not alter this record.
        // Null is kept as null.
        this.deliveryDate = (Date) (deliveryDate == null ? null : deliveryDate.clone());
    }

    @Nullable
    public Collection<EdiIncomingInvoice> getInvoiceIds() {
        return invoiceIds;
    }

    public void setInvoiceIds(@Nullable Collection<EdiIncomingInvoice> invoiceIds) {
        this.invoiceIds = invoiceIds;
    }

}
