/*
 * Persistent base for external documents: a header with incoming date, number, created and
 * modified info, a deleted flag, store, supplier and two comments, plus a list of line items. It
 * is a mapped superclass with field access, so subclasses supply the table while inheriting these
 * columns. Every header setter wraps its assignment in updating() before and update() after,
 * whereas setItems replaces the list without either call. Items are cascaded with orphan deletion,
 * fetched eagerly by subselect and sorted by item number through NumComparator. Subclasses provide
 * the document type info and status list, which toStringOverride prints.
 */
package resto.external;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractExternalDocument<TItem extends AbstractExternalDocumentItem>
        extends CachedEntity
        implements CachedEntityWithItems {

    /**
     * Property descriptors named after the fields, for use in criteria queries.
     */
    public static final ComparableProperty<Date> DATE_INCOMING = new ComparableProperty<>("dateIncoming");
    public static final ComparableProperty<String> DOCUMENT_NUMBER = new ComparableProperty<>("documentNumber");
    public static final Property<Boolean> DELETED_PROPERTY = new Property<>("deleted");

    @DefaultNull
    @Nullable
    protected Date dateIncoming;

    @DefaultNull
    @Nullable
    protected String documentNumber;

    /**
     * The embedded OperationInfo's date and user are stored in the dateModified and userModified
     * columns.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    @Nullable
    private OperationInfo modifiedInfo;

    /**
     * Same embedded type as modifiedInfo, mapped to the dateCreated and userCreated columns
     * instead.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    @Nullable
    private OperationInfo createdInfo;

    /**
     * Defaults to false both through the initializer and the DefaultBool mapping.
     */
    @DefaultBool(false)
    private boolean deleted = false;

    /**
     * Stored as a reference through ReferenceEntityType rather than as an embedded value.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store store;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User supplier;

    /**
     * Mapped to the text type, like comment below.
     */
    @DefaultNull
    @Type(type = "text")
    @Nullable
    private String confirmedComment;

    @DefaultNull
    @Type(type = "text")
    @Nullable
    private String comment;

    /**
     * Owned by the document: ALL plus DELETE_ORPHAN cascades persist, update and delete items with
     * it, the join column document_id cannot be null, and the collection is sorted by item num.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "document_id", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = AbstractExternalDocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    protected List<TItem> items = Lists.newArrayList();

    @ConstructorWithoutArgs
    protected AbstractExternalDocument() {
    }

    /**
     * Builds a document with the given id; other fields keep their defaults, and items starts as
     * an empty list.
     */
    protected AbstractExternalDocument(@org.jetbrains.annotations.NotNull final Guid id) {
        super(id);
    }

    /**
     * Document type information shown by toStringOverride.
     */
    @org.jetbrains.annotations.NotNull
    public abstract ExternalDocumentTypeInfo getType();

    /**
     * Status values as plain enums, printed by toStringOverride.
     */
    @org.jetbrains.annotations.NotNull
    public abstract List<Enum<?>> getStatusesUntyped();

    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @Nullable
    public Date getDateIncoming() {
        return dateIncoming;
    }

    public void setDateIncoming(@Nullable final Date dateIncoming) {
        // updating() is called before the field changes and update() after; every header setter
        // keeps this order.
        updating();
        this.dateIncoming = DateUtils.copyDate(dateIncoming);
        update();
    }

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@Nullable final String documentNumber) {
        updating();
        this.documentNumber = documentNumber;
        update();
    }

    @Nullable
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setCreatedInfo(@Nullable final OperationInfo info) {
        updating();
        this.createdInfo = info;
        update();
    }

    public void setModifiedInfo(@Nullable final OperationInfo info) {
        updating();
        this.modifiedInfo = info;
        update();
    }


    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    public void setStore(@Nullable final Store store) {
        updating();
        this.store = store;
        update();
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable final User supplier) {
        updating();
        this.supplier = supplier;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public List<TItem> getItems() {
        return items;
    }

    /**
     * Replaces the whole list reference without the updating()/update() calls that the header
     * setters make.
     */
    public void setItems(@org.jetbrains.annotations.NotNull final List<TItem> items) {
        this.items = items;
    }

    public int getNextItemNum() {
        // Highest existing num plus one, or 1 when there are no items; e.g. nums 1, 2, 5 give 6,
        // gaps are not reused.
        return getItems().stream().map(AbstractExternalDocumentItem::getNum).max(Comparator.naturalOrder()).orElse(0) + 1;
    }

    @Nullable
    public String getConfirmedComment() {
        return confirmedComment;
    }

    public void setConfirmedComment(@Nullable String confirmedComment) {
        updating();
        this.confirmedComment = confirmedComment;
        update();
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }

    @Override
    public String toStringOverride() {
        // %tF %<tT prints the incoming date then its time from the same argument, and the created
        // date is printed as a date only; a missing incoming date or created info prints as null.
        return String.format("%s (%s %s %s, incoming %tF %<tT, created %tF)", super.toStringOverride(), getType(), getDocumentNumber(), getStatusesUntyped(), getDateIncoming(), getCreatedInfo() == null ? null : getCreatedInfo().getDate());
    }

}
