/*
 * Persists a production document that writes products off a source store and records a target
 * store, building on the shared write-off document base. Its items live in an eagerly loaded list
 * that is cascaded and sorted by item number. One addItem builds and numbers a new item, and the
 * other appends an item that was already built against this document. The target store is kept as
 * the base's account-to and read back by cast. Processing is vetoed while either store is missing,
 * and both store remapping and store collection cover the target store alongside the base's
 * stores.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.EditableDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.StoresMapping;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.processing.ProductionDocumentHeader;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
@DependsOn(AssemblyChart.class)
public class ProductionDocument extends AbstractProductsWriteoffDocument<ProductionDocumentItem, ProductionDocumentHeader> {

    /**
     * The document owns its items: with the cascade plus DELETE_ORPHAN, removing an item from this
     * list deletes its row, and loading orders the items by their number.
     */
    @NotNull
    @OneToMany(cascade = javax.persistence.CascadeType.ALL,
            fetch = FetchType.EAGER,
            mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @org.hibernate.annotations.Sort(type = SortType.COMPARATOR,
            comparator = DocumentItem.NumComparator.class)
    private final @org.jetbrains.annotations.NotNull List<ProductionDocumentItem> items = new ArrayList<>();

    protected ProductionDocument() {
    }

    /**
     * Полный конструктор.
     */
    public ProductionDocument(@org.jetbrains.annotations.NotNull Date dateIncoming,
                                @org.jetbrains.annotations.NotNull String documentNumber,
                                Store storeFrom,
                                Store storeTo) {
        super(dateIncoming, documentNumber, storeFrom, storeTo);
    }

    @Override
    public ProductionDocumentItem addItem(@org.jetbrains.annotations.NotNull Product product,
                                          @Nullable ProductSize productSize,
                                          @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                                          BigDecimal amount) {
        // No container is set, so items created through this method never carry a container id.
        @Nullable Guid containerId = null;
        // Numbers are one-based and follow the current list size, so with three items already
        // present the new one gets number 4.
        int num = items.size() + 1;
        ProductionDocumentItem item = new ProductionDocumentItem(this, num,
                product, productSize, amountFactor, amount, containerId);
        items.add(item);
        return item;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.PRODUCTION;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PRODUCTION_DOCUMENT;
    }

    @Override
    protected List<ProductionDocumentItem> getModifiableItems() {
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull ProductionDocumentItem item) {
        // The item must already point back to this document, because the item's document field is
        // the owning side of the mapping (mappedBy = "document"); this is checked only when
        // assertions are enabled.
        assert item.getDocument() == this;
        items.add(item);
    }

    public Store getStoreTo() {
        // The target store is held as the base's account-to, so a non-Store account there makes
        // this cast throw ClassCastException.
        return (Store) getAccountTo();
    }

    public void setStoreTo(@org.jetbrains.annotations.NotNull Store store) {
        this.setAccountTo(store);
    }

    @Override
    public EditableDocumentListRecord createRecord() {
        EditableDocumentListRecord record = new EditableDocumentListRecord();
        // Starts from the base record's fields, then adds the editability, automatic and
        // user-saving flags that the plain record lacks.
        record.copyFrom(super.createRecord());
        record.setEditable(isEditable());
        record.setAutomatic(isAutomatic());
        record.setDisableUserSaving(getDisableUserSaving());
        return record;
    }

    @Override
    public ProductionDocumentHeader getHeader() {
        return new ProductionDocumentHeader(this);
    }

    @Override
    public boolean vetoProcessing() {
        // Processing is refused when the base vetoes it or when either the target or the source
        // store is unset.
        return super.vetoProcessing()
                || getAccountTo() == null
                || getStoreFrom() == null;
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        super.updateStores(storesMapping);
        // The base remaps the source store, and this line remaps the target store through the same
        // mapping.
        setStoreTo(storesMapping.getNewStore(getStoreTo()));
    }

    @Override
    public
    @org.jetbrains.annotations.NotNull
    Set<Store> getAllStores() {
        Set<Store> stores = super.getAllStores();
        // A missing target store is skipped, so the returned set never gains a null from this
        // method.
        if (getStoreTo() != null) {
            stores.add(getStoreTo());
        }
        return stores;
    }

}
