/*
 * Records a movement of products from one store to another, with its numbered lines held in an
 * eagerly loaded, cascaded list sorted by line number. Processing, whole or partial, posts one
 * TRANSFER accounting transaction per line. Each transaction takes the line's amount out of the
 * source store, puts it into the target store and is tagged with the document's session id.
 * Undoing removes those transactions, either per line or for the whole document. Partial
 * reprocessing is allowed only when the header, both stores and the session id are unchanged, and
 * lines are matched by product and amount. The document can also point to a production order and a
 * prepared register document, and its automatic and editable flags feed its list record.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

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

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.EditableDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.chain.production.ProductionOrderLinkedDocument;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.front.processing.InternalTransferHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

/**
 * Трансфер товаров между двумя складами.
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
@TableIndexes(
        @TableIndex(columnNames = "idPreparedRegisterDocument")
)
public class InternalTransfer extends AbstractStorePairDocument<InternalTransferItem>
        implements PartiallyProcessableDocument<InternalTransferItem, InternalTransferHeader>, ProductionOrderLinkedDocument {
    /**
     * Привязка к производственному заданию (id)
     * Id производственного задания, в рамках которого возник документ
     * При NULL - документ не был создан в рамках пр. задания
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid idProductionOrder; // Ссылка на ПЗ

    /**
     * обрабатываемый документ, содержащий ссылку на заранее подготовленный документ: id registerDocument.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid idPreparedRegisterDocument;
    /**
     * Names the persisted field, so this string must match both the field name and the indexed
     * column declared on the class.
     */
    public static final Property<Guid> PREPARED_REGISTER_DOCUMENT_ID = new Property<Guid>(
            "idPreparedRegisterDocument");

    /**
     * The lines own the link through their transfer field and this side only mirrors it. Lines
     * dropped from this list are deleted along with it.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "transfer")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
              org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    private List<InternalTransferItem> items;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Deprecated
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid operationalDayId;

    /**
     * Boxed so that a null column can be read; the getter treats null as false.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = false;

    /**
     * A null value is replaced by true on first read, in isEditable.
     */
    @DefaultBool(true)
    private Boolean editable = true;

    /**
     * For the persistence layer; items stays null until it is loaded.
     */
    protected InternalTransfer() {
    }

    public InternalTransfer(@org.jetbrains.annotations.NotNull final Date dateIncoming, @org.jetbrains.annotations.NotNull final String documentNumber, final Store storeFrom, final Store storeTo) {
        super(documentNumber, dateIncoming, storeFrom, storeTo);
        // Starts with an empty list so addItem works on new documents.
        this.items = new ArrayList<>();
    }

    /**
     * Only appends. The item should already have been built with this transfer, because its own
     * transfer field is what persists the link.
     */
    public void addItem(@org.jetbrains.annotations.NotNull final InternalTransferItem item) {
        this.items.add(item);
    }

    public InternalTransferItem addItem(final Product product, final BigDecimal amount) {
        final InternalTransferItem item = new InternalTransferItem(this, this.items.size() + 1, product, amount, product.getMainUnit());
        this.items.add(item);
        return item;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INTERNAL_TRANSFER;
    }

    @Override
    public EditableDocumentListRecord createRecord() {
        final EditableDocumentListRecord record = new EditableDocumentListRecord();
        record.copyFrom(super.createRecord());
        record.setEditable(this.isEditable());
        record.setAutomatic(this.isAutomatic());
        record.setDisableUserSaving(this.getDisableUserSaving());
        record.setStoreFrom(this.getStoreFrom());
        record.setStoreTo(this.getStoreTo());
        return record;
    }

    @Override
    public void doUndoProcessPartially(final Collection itemsToUnprocess) {
        removeItemsAccountingTransactions(itemsToUnprocess);
    }

    @Override
    public void doProcessPartially(final Collection itemsToProcess) {
        // Elements arrive untyped and are cast, so anything other than InternalTransferItem fails
        // with ClassCastException. Each line gets its own transaction, with the same product and
        // amount on the outgoing and incoming sides.
        for (final Object itemToProcess : itemsToProcess) {
            final InternalTransferItem item = (InternalTransferItem) itemToProcess;
            new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.TRANSFER,
                    new AccountingTransactionPart(getStoreFrom(), item.getProduct(), item.getAmount()),
                    new AccountingTransactionPart(getStoreTo(), item.getProduct(), item.getAmount())).
                    sessionId(sessionId),
                    this, item).save();
        }
    }

    @Override
    protected void doUndoProcess() {
        removeDocumentAccountingTransactions();
    }

    @Override
    protected boolean isPartialReprocessingSupported(final ProcessableDocument oldDocument) {
        final InternalTransfer transfer = (InternalTransfer) oldDocument;
        // Returns false when the header, either store or the session differs, since the existing
        // transactions were posted with those values.
        return super.areDocumentHeadersEqual(oldDocument) &&
                Objects.equal(getStoreFrom(), transfer.getStoreFrom()) &&
                Objects.equal(getStoreTo(), transfer.getStoreTo()) &&
                Objects.equal(getSessionId(), transfer.getSessionId());
    }

    protected boolean areItemsEquivalent(final InternalTransferItem item, final InternalTransferItem oldItem) {
        // Lines count as the same when product and amount match. Amounts are compared with
        // DecimalUtils.areEqual rather than BigDecimal.equals.
        return Objects.equal(item.getProduct(), oldItem.getProduct()) &&
                DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount());
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    public void softDelete() {
        // Deletion goes through DocumentService by id and document type instead of changing this
        // object.
        DocumentService.deleteIncomingDocument(getId(), getType());
    }

    @Override
    public boolean isShipped() {
        // Both this check and isReceived are true exactly when the status is PROCESSED, with no
        // separate shipping or receiving step.
        return status == DocumentStatus.PROCESSED;
    }

    @Override
    public boolean isReceived() {
        return status == DocumentStatus.PROCESSED;
    }

    @Override
    public boolean vetoProcessing() {
        // Processing needs both stores, so a missing store blocks it before the parent's own
        // checks run.
        return (getStoreFrom() == null || getStoreTo() == null || super.vetoProcessing());
    }

    @Override
    public InternalTransferHeader getHeader() {
        return new InternalTransferHeader(this);
    }

    @Override
    public InternalTransfer duplicate(String newDocumentNumber) {
        final InternalTransfer transfer = (InternalTransfer) super.duplicate(newDocumentNumber);
        // The parent makes the copy, and the shared helper for partially processable documents
        // then fills it before it is returned.
        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(transfer);
    }

    @Override
    protected List<InternalTransferItem> getModifiableItems() {
        return items;
    }

    /**
     * Id производственного задания, в рамках которого возник документ
     * При NULL - документ не был создан в рамках пр. задания
     *
     * @return Id производственного задания
     */
    public Guid getIdProductionOrder() {
        return idProductionOrder;
    }

    /**
     * Id производственного задания, в рамках которого возник документ
     * При NULL - документ не был создан в рамках пр. задания
     *
     * @param idProductionOrder Id производственного задания
     */
    public void setIdProductionOrder(final Guid idProductionOrder) {
        this.idProductionOrder = idProductionOrder;
        // Marks the document as changed; setIdProductionOrderNoUpdate assigns without this.
        update();
    }

    /**
     * возвращает id исходного подготовленного документа на продажу
     *
     * @return id
     */
    public Guid getPreparedRegisterDocumentId() {
        return idPreparedRegisterDocument;
    }

    /**
     * Привязывает перемещение к исходному подготовленному документу на продажу
     *
     * @param preparedRegisterDocumentId id документа
     */
    public void setPreparedRegisterDocumentId(final Guid preparedRegisterDocumentId) {
        // Plain assignment with no update() call, unlike setIdProductionOrder.
        this.idPreparedRegisterDocument = preparedRegisterDocumentId;
    }

    public void setIdProductionOrderNoUpdate(final Guid idProductionOrder) {
        this.idProductionOrder = idProductionOrder;
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(final Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isAutomatic() {
        // Null-safe: a null stored flag reads as false.
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(final boolean automatic) {
        // The updating() call before the change and update() after it bracket the modification, as
        // in setEditable.
        updating();
        this.isAutomatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        if (this.editable == null) {
            // Writes the default through the setter, so the first read of a record with a null
            // flag also marks the document as changed.
            setEditable(true);
        }
        return this.editable;
    }

    @Override
    public void setEditable(final boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Override
    @Deprecated
    public boolean isBoundToOperationalDay() {
        // True whenever an operational day id is stored; nothing in this class sets it.
        return operationalDayId != null;
    }
}
