/*
 * An incoming invoice received through an EDI system, persisted as an entity under the
 * discriminator value "EDI". It links its EDI system, an optional EDI identifier, an optional
 * order, delivery info and currency, and it tracks its own processing status. On a user save it
 * refuses to process the invoice while the linked order is unprocessed, and it refuses to change
 * the default store of an invoice tied to an order. The same save registers the invoice id on the
 * order, fires an event and saves the order. Partial processing also hands the invoice to
 * KonturInvoiceProcessor, and status changes to TO_SEND, SENT or PAID fire matching events.
 */
package resto.edi.documents;

import java.util.Collection;
import java.util.Objects;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DependsOn;
import resto.edi.documents.processing.KonturInvoiceProcessor;
import resto.edi.systems.EdiSystem;
import resto.localization.generated.RestoServerErrors;

@Entity
@DiscriminatorValue("EDI")
@AccessType("field")
@DependsOn(EdiOrderDocument.class)
public class EdiIncomingInvoice extends IncomingInvoice {

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private EdiSystem ediSystem = null;

    @Embedded
    @Nullable
    private EdiDocumentIdentifier ediId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiInvoiceStatus processingStatus = EdiInvoiceStatus.CREATED;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ediOrder")
    @Nullable
    private EdiOrderDocument ediOrder;

    @Embedded
    @Nullable
    private InvoiceDeliveryInfo deliveryInfo;

    @Nullable
    private String currency;

    public EdiIncomingInvoice() {
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVOICE;
    }

    @Override
    public void onBeforeUserSave(@Nullable AbstractDocument<?> oldDocument, @Nullable DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);
        // oldDocument must be null or an EdiIncomingInvoice; any other type throws
        // ClassCastException here.
        EdiIncomingInvoice oldInvoice = (EdiIncomingInvoice) oldDocument;
        // For example, saving with newStatus PROCESSED while the linked order is in any other
        // status throws an error that cites the order's document number. An invoice with no order
        // skips this check.
        if (newStatus == DocumentStatus.PROCESSED && ediOrder != null && ediOrder.getStatus() != DocumentStatus.PROCESSED) {
            throw DisplayableException.error(RestoServerErrors.ErrorToProcessInvoiceFromUnprocessedOrder, ediOrder.getDocumentNumber());
        }
        // An existing invoice that is tied to an order must keep its default store. Objects.equals
        // treats null compared with null as unchanged.
        if (oldInvoice != null && ediOrder != null) {
            if (!Objects.equals(getDefaultStore(), oldInvoice.getDefaultStore())) {
                throw DisplayableException.error(RestoServerErrors.ErrorToChangeEdiInvoiceStore);
            }
        }

        // The contains check stops repeated saves from adding the id twice, so the event and the
        // order save happen only when the link is first recorded.
        if (ediOrder != null && !ediOrder.getInvoiceIds().contains(getId())) {
            ediOrder.getInvoiceIds().add(getId());

            EdiDocumentEventsHelper.fireEdiOrderManualInvoiceCreated(ediOrder);

            // The order gets stamped with the current operation and its revision bumped before it
            // is saved, so the saved order carries both.
            ediOrder.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            ediOrder.bumpRevision();
            ediOrder.mergeSaveOrUpdate();
        }
    }

    @Override
    protected void doProcessPartially(Collection<IncomingInvoiceItem> itemsToProcess) {
        super.doProcessPartially(itemsToProcess);

        // Runs after the base partial processing, passing the Kontur processor this invoice and
        // its current status.
        RestoServiceLocator.get(KonturInvoiceProcessor.class).processDocumentSaving(this, getStatus());
    }

    @Override
    public EdiIncomingInvoiceListRecord createRecord() {
        // The record marks the invoice as locally created exactly when it has no EDI identifier.
        // The base record fields are copied in afterwards.
        EdiIncomingInvoiceListRecord result = new EdiIncomingInvoiceListRecord(
                getEdiOrder() == null ? null : getEdiOrder().getId(),
                getEdiId() == null
        );
        result.copyFrom(super.createRecord());
        return result;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EdiIncomingInvoice duplicate(String newDocumentNumber) {
        // Relies on super.duplicate returning an EdiIncomingInvoice. Because createRecord treats a
        // null ediId as locally created, copies show as locally created.
        EdiIncomingInvoice invoiceCopy = (EdiIncomingInvoice) super.duplicate(newDocumentNumber);
        // копия не наследует EDI-идентификатор оригинала
        invoiceCopy.setEdiId(null);
        return invoiceCopy;
    }

    @org.jetbrains.annotations.NotNull
    public EdiSystem getEdiSystem() {
        return ediSystem;
    }

    public void setEdiSystem(@org.jetbrains.annotations.NotNull EdiSystem ediSystem) {
        this.ediSystem = ediSystem;
    }

    @Nullable
    public EdiDocumentIdentifier getEdiId() {
        return ediId;
    }

    public void setEdiId(@Nullable EdiDocumentIdentifier ediId) {
        this.ediId = ediId;
    }

    @org.jetbrains.annotations.NotNull
    public EdiInvoiceStatus getProcessingStatus() {
        return processingStatus;
    }

    public void setProcessingStatus(@org.jetbrains.annotations.NotNull EdiInvoiceStatus processingStatus) {
        // updating() and update() bracket the field change. The events fire only after update(),
        // so listeners see the new status. CREATED and PROCESSED fire nothing.
        updating();
        setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        this.processingStatus = processingStatus;
        update();

        switch (processingStatus) {
            case TO_SEND:
                EdiDocumentEventsHelper.fireEdiDocumentToSend(this);
                break;
            case SENT:
                EdiDocumentEventsHelper.fireEdiDocumentSent(this);
                break;
            case PAID:
                EdiDocumentEventsHelper.fireEdiDocumentPaid(this);
                break;
        }
    }

    @Nullable
    public EdiOrderDocument getEdiOrder() {
        return ediOrder;
    }

    public void setEdiOrder(@Nullable EdiOrderDocument ediOrder) {
        // Only the reference changes here. The order's invoice id list is updated later, in
        // onBeforeUserSave.
        updating();
        this.ediOrder = ediOrder;
        update();
    }

    @Nullable
    public InvoiceDeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(@Nullable InvoiceDeliveryInfo deliveryInfo) {
        updating();
        this.deliveryInfo = deliveryInfo;
        update();
    }

    @Nullable
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(@Nullable String currency) {
        updating();
        this.currency = currency;
        update();
    }
}
