/*
 * Persisted document of type PRODUCT_REPLACEMENT holding a set of departments and an ordered list
 * of ProductReplacementItem rows. The department set is stored as one XML-serialized value, while
 * items form a one-to-many relation owned by each item's document field, loaded eagerly, cascading
 * every operation, deleting orphans and sorted by item number. The generic addItem casts to
 * ProductReplacementItem, so any other item type fails with ClassCastException.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;

@Entity
@RootCachedEntity(loader= LoadedDocuments.Loader.class)
@AccessType("field")
public class ProductReplacementDocument extends AbstractDocument {
    /**
     * Serialized whole through XMLSerializableType under the given class and field names, so the
     * set is replaced as one value rather than kept in a join table.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "ProductReplacementDocument"),
            @Parameter(name = "fieldName", value = "departments") })
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments = new HashSet<>();

    /**
     * Because the relation is mapped by the item's document field and addItem only appends, items
     * should be built with this document as their owner.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy="document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type= SortType.COMPARATOR, comparator= DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<ProductReplacementItem> items = new ArrayList<>();

    protected ProductReplacementDocument() {
    }

    /**
     * Each new document gets a fresh Guid from Guid.next.
     */
    public ProductReplacementDocument(String documentNumber, Date appliedFromDate) {
        super(Guid.next(), documentNumber, appliedFromDate);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PRODUCT_REPLACEMENT;
    }

    @Override
    protected List<ProductReplacementItem> getModifiableItems() {
        // Returns the live list, so changes made through it change the document's items.
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull ProductReplacementItem item) {
        items.add(item);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    /**
     * Stores the given set itself, not a copy.
     */
    public void setDepartments(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull DocumentItem item) {
        addItem((ProductReplacementItem) item);;
    }
}
