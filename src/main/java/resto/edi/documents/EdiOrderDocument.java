/*
 * Models an EDI purchase order for one store, persisted through Hibernate together with its line
 * items, the ids of linked incoming invoices and a list of additional items. The setters place
 * each change between updating() and update(). setEdiStatus also stamps modification info and
 * fires a status event through EdiDocumentEventsHelper. Before a user save, onBeforeUserSave
 * checks the store, the document number and each item's required fields, then hands the document
 * to KonturOrderProcessor. createRecord builds a list record whose totals switch from ordered to
 * confirmed figures at certain statuses, and duplicate strips all EDI and confirmation state from
 * a copy.
 */
package resto.edi.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.Store;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.type.GuidType;
import resto.edi.documents.processing.KonturOrderProcessor;
import resto.edi.systems.EdiSystem;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * Заказ EDI.
 */
@Entity
@RootCachedEntity(
        loader = LoadedDocuments.Loader.class
)
@AccessType("field")
public class EdiOrderDocument extends AbstractStoreDocument<EdiOrderItem> implements CachedEntityWithItems {

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private EdiSystem ediSystem;

    @Embedded
    @Nullable
    private EdiDocumentIdentifier ediId;

    /**
     * Paired with ediId in createRecord: the record is flagged as an EDI document only when this
     * flag is true and ediId is also set.
     */
    @NotNull
    private boolean isEdiDocument;

    /**
     * Starts as CREATED; change it through setEdiStatus so that the matching event fires.
     */
    @ConverterProperties(createSetter = false)
    @NotNull
    private EdiOrderStatus ediStatus = EdiOrderStatus.CREATED;

    @Nullable
    private Date sentDate;

    /**
     * Идентификаторы входящих накладных, связанных с этим заказом
     */
    @NotNull
    @CollectionOfElements(targetElement = GuidType.class, fetch = FetchType.EAGER)
    @Column(name = "ediInvoice", nullable = false)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "EdiOrderDocument_invoices", joinColumns = @JoinColumn(name = "ediOrder"))
    private Set<Guid> invoiceIds = Sets.newHashSet();

    @Nullable
    private String promoAction;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User seller;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    @Nullable
    private Date deliveryDate;

    @Nullable
    private Date confirmedDeliveryDate;

    @Nullable
    private String currency;

    /**
     * Плательщик
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private JurPerson payer;

    /**
     * Owned items: because of DELETE_ORPHAN, removing an item from this list deletes its row, and
     * Hibernate keeps the list sorted with DocumentItem.NumComparator. The field is final, so the
     * list instance is never replaced.
     */
    @NotNull
    @OneToMany(cascade = {CascadeType.ALL},
            fetch = FetchType.EAGER, mappedBy = "ediOrder")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    private final List<EdiOrderItem> items = Lists.newArrayList();

    /**
     * Stored as XML in a single column rather than as related rows; stays null until
     * setAdditionalItems or addAdditionalItem gives it a value.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EdiOrderDocument"),
            @Parameter(name = "fieldName", value = "additionalItems")
    })
    @Nullable
    private List<EdiAdditionalItem> additionalItems;

    /**
     * No-argument constructor for the persistence layer; the references marked NotNull stay null
     * until they are loaded.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EdiOrderDocument() {
        ediSystem = null;
        seller = null;
        store = null;
    }

    /**
     * All five arguments are required; the EDI status starts at CREATED and the order starts with
     * no linked invoices.
     */
    public EdiOrderDocument(@org.jetbrains.annotations.NotNull final EdiSystem ediSystem,
                            @org.jetbrains.annotations.NotNull final User seller,
                            @org.jetbrains.annotations.NotNull final Store store,
                            @org.jetbrains.annotations.NotNull final String documentNumber,
                            @org.jetbrains.annotations.NotNull final Date dateIncoming) {
        super(documentNumber, dateIncoming);
        this.ediSystem = ediSystem;
        this.seller = seller;
        this.store = store;
    }

    @Override
    public int getItemsCount() {
        // The count comes from CollectionsUtil.tryGetSize, which is given both the items and the
        // linked invoice ids.
        return CollectionsUtil.tryGetSize(items, invoiceIds);
    }

    @Override
    protected boolean updateDuplicatedItem(final EdiOrderItem item, final int itemNumber) {
        // A duplicated line must be confirmed by the supplier again, so its confirmed values are
        // cleared and its status is reset to NOT_CONFIRMED before the base class handles it.
        item.setConfirmedSum(null);
        item.setConfirmedAmount(null);
        item.setConfirmedSumVAT(null);
        item.setConfirmedComment(null);
        item.setConfirmedPrice(null);
        item.setConfirmedPriceVAT(null);
        item.setConfirmedEdiAmountUnit(null);
        item.setConfirmedOnePlaceAmount(null);
        item.setStatus(EdiOrderItemStatus.NOT_CONFIRMED);
        return super.updateDuplicatedItem(item, itemNumber);
    }

    @Nullable
    @Override
    public EdiOrderDocumentListRecord createRecord() {
        final EdiOrderDocumentListRecord res = new EdiOrderDocumentListRecord(ediSystem, ediStatus);
        res.copyFrom(super.createRecord());
        res.setEdiDocument(getEdiId() != null && isEdiDocument());
        // Each linked id is looked up through EntityManager, and ids whose invoice is not found
        // are dropped, so the record can hold fewer invoices than invoiceIds.
        res.setInvoiceIds(getInvoiceIds().stream()
                .map(guid -> RestoServiceLocator.get(EntityManager.class).get(EdiIncomingInvoice.class, guid))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));
        res.setStoreTo(getStore());
        res.setSeller(getSeller());
        res.setPayer(getPayer());
        // A confirmed delivery date, when present, replaces the requested one in the record.
        res.setDeliveryDate(getConfirmedDeliveryDate() != null ? getConfirmedDeliveryDate() : getDeliveryDate());

        final boolean confirmedByEdiServer = res.getStatus().isConfirmedByEdiServer();
        // Totals switch to the supplier's confirmed figures once the record's status counts as
        // confirmed by the EDI server, or is DISCARDED or CANCELED. Example: two lines ordered at
        // 5 and 3 and confirmed at 4 and 2 show an amount of 8 before confirmation and 6 after.
        final boolean useConfirmedSums = confirmedByEdiServer ||
                res.getStatus() == EdiOrderStatus.DISCARDED ||
                res.getStatus() == EdiOrderStatus.CANCELED;

        if (useConfirmedSums) {
            res.setAmount(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getConfirmedAmount));
            res.setSum(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getConfirmedSumVAT));
            res.setSumWithoutNds(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getConfirmedSum));
        } else {
            res.setAmount(DecimalUtils.safeSumNullable(getItems(), AbstractProductDocumentItem::getAmount));
            res.setSum(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getSumWithVAT));
            res.setSumWithoutNds(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getSum));
        }

        return res;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<Store> getAllStores() {
        // A single-element set, because an order is tied to exactly one store.
        return Sets.newHashSet(store);
    }

    @Override
    protected List<EdiOrderItem> getModifiableItems() {
        return items;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EDI_ORDER;
    }

    @Override
    protected void doUndoProcess() {
    }

    @Override
    public void onBeforeUserSave(@Nullable final AbstractDocument oldDocument, @Nullable final DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);

        // The cast requires that the previous version, when one is given, is also an
        // EdiOrderDocument.
        final EdiOrderDocument oldOrderDocument = (EdiOrderDocument) oldDocument;

        // Once invoices are linked, the store can no longer change. A new document, which has no
        // old version, skips this check.
        if(oldOrderDocument != null &&
           !getInvoiceIds().isEmpty() &&
           !Objects.equals(getStore(), oldOrderDocument.getStore())) {
            throw DisplayableException.error(RestoServerErrors.ErrorToChangeEdiOrderStore);
        }

        // The uniqueness check runs only for a new document or one whose number changed. It is
        // limited to EDI orders of the year that DocumentNumberManager.documentYear derives from
        // this document.
        if(oldDocument == null ||
           !Objects.equals(oldDocument.getDocumentNumber(), getDocumentNumber())) {
            boolean documentNumberUsed = RestoServiceLocator.get(DocumentNumberManager.class)
                    .isUsed(DocumentType.EDI_ORDER, DocumentNumberManager.documentYear(this), getDocumentNumber());
            if(documentNumberUsed) {
                throw DisplayableException.error(
                        RestoServerErrors.ErrorToSaveEdiOrderDocumentNumberConflict,
                        getDocumentNumber());
            }
        }

        // Each item must have ediAmountUnit, price and sum. All missing names are gathered first
        // so that one exception reports them together; an item lacking both price and sum lists
        // both names.
        for(EdiOrderItem item: items) {
            Set<String> requiredFieldsAreNull = Sets.newHashSet();
            if (item.getEdiAmountUnit() == null) {
                requiredFieldsAreNull.add("ediAmountUnit");
            }
            if (item.getPrice() == null) {
                requiredFieldsAreNull.add("price");
            }
            if (item.getSum() == null) {
                requiredFieldsAreNull.add("sum");
            }

            if(!requiredFieldsAreNull.isEmpty()) {
                throw RestoException.format("Fields %s are required to set in %s", requiredFieldsAreNull, item);
            }
        }


        // The processor gets the requested new status, or the current status when the save does
        // not change it.
        final KonturOrderProcessor processor = RestoServiceLocator.get(KonturOrderProcessor.class);

        switch (ediSystem.getSystemType()) {
            case KONTUR_EDI_SYSTEM:
                processor.processDocumentSaving(this, newStatus == null ? getStatus() : newStatus);
                break;

            case EXTERNAL_EDI_SYSTEM:
                processor.processDocumentSaving(this, newStatus == null ? getStatus() : newStatus);
                // Each branch makes the same call, so a save runs the processor once for any
                // system type.
                // Keep this in mind before changing the processor's side effects.
                break;

            // The default label shares this branch with UNSPECIFIED_EDI_SYSTEM, so any other
            // system type takes this path too.
            default:
            case UNSPECIFIED_EDI_SYSTEM:
                processor.processDocumentSaving(this, newStatus == null ? getStatus() : newStatus);
                break;
        }
    }

    @Override
    protected void doProcessPartially(Collection itemsToProcess) {
        // Only a chain server acts, and only for the request statuses CANCELED_REQ and
        // TO_SEND_REQ; in every other case this method does nothing.
        if (ServerInstance.isChain() && (
                (getEdiStatus() == EdiOrderStatus.CANCELED_REQ) ||
                       (getEdiStatus() == EdiOrderStatus.TO_SEND_REQ)
               )) {

            final KonturOrderProcessor processor = RestoServiceLocator.get(KonturOrderProcessor.class);
            processor.processRequestStatuses(this);
        }
    }

    public void addItem(@org.jetbrains.annotations.NotNull final resto.edi.documents.EdiOrderItem item) {
        items.add(item);
    }

    @Override
    @Nullable
    public EdiOrderDocument duplicate(final String newDocumentNumber) {
        // The copy starts as a fresh, unsent order: status back to CREATED, no invoices, no EDI
        // identifier, no additional items, and every item unconfirmed with its confirmed values
        // cleared.
        final EdiOrderDocument duplicate = (EdiOrderDocument) super.duplicate(newDocumentNumber);
        if (duplicate != null) {
            // CREATED has no case in the switch in setEdiStatus, so this change fires no event.
            duplicate.setEdiStatus(EdiOrderStatus.CREATED);

            // getInvoiceIds returns the live set, so clearing it removes the copy's invoice links
            // directly.
            duplicate.getInvoiceIds().clear();
            duplicate.setEdiId(null);
            duplicate.setAdditionalItems(null);
            for (final EdiOrderItem item : duplicate.getItems()) {
                item.setStatus(EdiOrderItemStatus.NOT_CONFIRMED);
                item.setConfirmedEdiAmountUnit(null);
                item.setConfirmedAmount(null);
                item.setConfirmedAmountInPrimaryUnits(null);
                item.setConfirmedComment(null);
                item.setConfirmedOnePlaceAmount(null);
                item.setConfirmedPrice(null);
                item.setConfirmedPriceVAT(null);
                item.setConfirmedSum(null);
                item.setConfirmedSumVAT(null);
            }
        }
        return duplicate;
    }

    @org.jetbrains.annotations.NotNull
    public EdiSystem getEdiSystem() {
        return ediSystem;
    }

    public void setEdiSystem(@org.jetbrains.annotations.NotNull final EdiSystem ediSystem) {
        // Like the other setters here, the assignment sits between updating() and update().
        updating();
        this.ediSystem = ediSystem;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public EdiOrderStatus getEdiStatus() {
        return ediStatus;
    }

    public void setEdiStatus(@org.jetbrains.annotations.NotNull final EdiOrderStatus ediStatus) {
        // Setting the same status again does nothing: no modification info, no update and no
        // event.
        if (getEdiStatus() == ediStatus) {
            return;
        }
        updating();
        setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        this.ediStatus = ediStatus;
        update();
        // The event fires after update(), so listeners see the new status. CREATED and TO_SEND_REQ
        // have no case and fire nothing, and CANCELED_REQ fires the same canceled event as
        // CANCELED.
        switch (ediStatus) {
            case TO_SEND:
                EdiDocumentEventsHelper.fireEdiDocumentToSend(this);
                break;

            case SENT:
                EdiDocumentEventsHelper.fireEdiDocumentSent(this);
                break;

            case CONFIRMED:
                EdiDocumentEventsHelper.fireEdiDocumentConfirmed(this);
                break;

            case CONFIRMED_WITH_CHANGES:
                EdiDocumentEventsHelper.fireEdiDocumentConfirmedWithChanges(this);
                break;

            case DESPATCHED:
                EdiDocumentEventsHelper.fireEdiDocumentDespatched(this);
                break;

            case EXECUTED:
                EdiDocumentEventsHelper.fireEdiDocumentExecuted(this);
                break;

            case DISCARDED:
                EdiDocumentEventsHelper.fireEdiDocumentDiscarded(this);
                break;

            case CANCELED:
            case CANCELED_REQ:
                EdiDocumentEventsHelper.fireEdiDocumentCanceled(this);
                break;
        }

    }

    @Nullable
    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(@Nullable final Date sentDate) {
        updating();
        this.sentDate = DateUtils.copyDate(sentDate);
        update();
    }

    @Nullable
    public String getPromoAction() {
        return promoAction;
    }

    public void setPromoAction(@Nullable final String promoAction) {
        updating();
        this.promoAction = promoAction;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public User getSeller() {
        return seller;
    }

    public void setSeller(@org.jetbrains.annotations.NotNull final User seller) {
        updating();
        this.seller = seller;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Store getStore() {
        return store;
    }

    public void setStore(@org.jetbrains.annotations.NotNull final Store store) {
        updating();
        this.store = store;
        update();
    }

    @Nullable
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(@Nullable final String currency) {
        updating();
        this.currency = currency;
        update();
    }

    @Nullable
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(@Nullable Date deliveryDate) {
        updating();
        // The date is cloned, so later changes to the caller's Date object do not alter the stored
        // value. The getter still returns the stored instance itself.
        this.deliveryDate = deliveryDate != null ? (Date) deliveryDate.clone() : null;
        update();
    }

    @Nullable
    public Date getConfirmedDeliveryDate() {
        return confirmedDeliveryDate;
    }

    public void setConfirmedDeliveryDate(@Nullable Date confirmedDeliveryDate) {
        updating();
        // Cloned for the same reason as in setDeliveryDate; createRecord prefers this date over
        // the requested one.
        this.confirmedDeliveryDate = confirmedDeliveryDate != null ? (Date) confirmedDeliveryDate.clone() : null;
        update();
    }

    @Nullable
    public EdiDocumentIdentifier getEdiId() {
        return ediId;
    }

    public void setEdiId(@Nullable EdiDocumentIdentifier ediId) {
        updating();
        this.ediId = ediId;
        update();
    }

    public boolean isEdiDocument() {
        return isEdiDocument;
    }

    public void setIsEdiDocument(boolean ediDocument) {
        isEdiDocument = ediDocument;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getInvoiceIds() {
        // Returns the document's own set, not a copy, so changes made through it alter the
        // document without going through setInvoiceIds.
        return invoiceIds;
    }

    public void setInvoiceIds(@org.jetbrains.annotations.NotNull Set<Guid> invoiceIds) {
        updating();
        // Stores the caller's set itself, so the caller and the document share one set afterwards.
        this.invoiceIds = invoiceIds;
        update();
    }

    @Nullable
    public JurPerson getPayer() {
        return payer;
    }

    public void setPayer(@Nullable JurPerson payer) {
        updating();
        this.payer = payer;
        update();
    }

    @Nullable
    public List<EdiAdditionalItem> getAdditionalItems() {
        return additionalItems;
    }

    public void setAdditionalItems(@Nullable final List<EdiAdditionalItem> items) {
        updating();
        this.additionalItems = items;
        update();
    }

    public void addAdditionalItem(@org.jetbrains.annotations.NotNull final EdiAdditionalItem newItem) {
        updating();
        // The list can be null after construction, after setAdditionalItems(null) or after
        // duplicate, so it is created on the first add.
        if (additionalItems == null) {
            additionalItems = new ArrayList<>();
        }
        additionalItems.add(newItem);
        update();
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride();
    }
}
