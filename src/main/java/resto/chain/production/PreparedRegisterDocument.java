/*
 * Store document of type PREPARED_REGISTER that lists prepared products for a receiving
 * department. It owns its PreparedRegisterItem rows; saving or deleting it cascades to them, and
 * rows removed from the list are deleted as orphans. Processing, undoing and validation are
 * no-ops, so the document changes no stock on its own. Its store set comes only from the two
 * ingredient stores.
 */
package resto.chain.production;

import com.google.common.collect.Sets;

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
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class PreparedRegisterDocument extends AbstractStoreDocument<PreparedRegisterItem> implements Validatable {

    /**
     * The field name used when querying documents by receiving department.
     */
    public static final Property<DepartmentEntity> DEPARTMENT_TO = new Property<>("departmentTo");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity departmentTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store ingredientsStoreFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store ingredientsStoreTo;

    /**
     * Loaded eagerly and ordered by DocumentItem.NumComparator. Each item points back through its
     * document field, which is the owning side given by mappedBy.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull private List<PreparedRegisterItem> items;

    /**
     * The no-argument constructor leaves items null; the public constructor starts with an empty
     * list.
     */
    protected PreparedRegisterDocument() {
        this.items = null;
    }

    public PreparedRegisterDocument(@org.jetbrains.annotations.NotNull Date dateIncoming,
                                    @org.jetbrains.annotations.NotNull String documentNumber,
                                    DepartmentEntity departmentTo) {
        super(documentNumber, dateIncoming);
        this.items = new ArrayList<>();
        this.departmentTo = departmentTo;
    }


    /**
     * Processing has no effect on stock, so undo has nothing to reverse either.
     */
    @Override
    protected void doProcess() {
        //do nothing
    }

    @Override
    protected void doUndoProcess() {
        //do nothing
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        //do nothing
    }

    @Override
    protected List<PreparedRegisterItem> getModifiableItems() {
        return this.items;
    }

    /**
     * The item must already have been created with this document. The assert checks this only when
     * assertions are enabled; otherwise a mismatched item is added anyway.
     */
    public void addItem(@org.jetbrains.annotations.NotNull PreparedRegisterItem item) {
        assert item.getDocument() == this;
        this.items.add(item);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PREPARED_REGISTER;
    }

    /**
     * Unlike the ingredient stores, the department can be changed later, and the change is marked
     * for persistence at once through update().
     */
    public void setDepartmentTo(DepartmentEntity departmentTo){
        this.departmentTo = departmentTo;
        update();
    }

    public DepartmentEntity getDepartmentTo(){
        return departmentTo;
    }

    /**
     * Starts from the base record and copies it into a ProductionListRecord, so the list row also
     * carries the receiving department.
     */
    @Override
    public AccountingDocumentListRecord createRecord() {
        ProductionListRecord record = new ProductionListRecord();
        record.copyFrom(super.createRecord());
        record.setDepartmentTo(this.getDepartmentTo());
        return record;
    }

    public Store getIngredientsStoreFrom() {
        return ingredientsStoreFrom;
    }

    public Store getIngredientsStoreTo() {
        return ingredientsStoreTo;
    }

    /**
     * Only non-null ingredient stores are included. The set is empty when both are null, and holds
     * one entry when both are the same store.
     */
    @Override
    @org.jetbrains.annotations.NotNull
    public Set<Store> getAllStores() {
        Set<Store> result = Sets.newHashSet();
        if(ingredientsStoreFrom != null) {
            result.add(ingredientsStoreFrom);
        }
        if(ingredientsStoreTo != null) {
            result.add(ingredientsStoreTo);
        }
        return result;
    }
}
