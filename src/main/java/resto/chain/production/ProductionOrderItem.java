/*
 * Hibernate entity for one line of a production order document. The superclass holds the number,
 * product, amount, unit and container, and this class adds the owning document, a store, an
 * optional franchise store id, a tab name and number, a position, a comment and an original
 * amount. Items are indexed by their owning document, and the zero-amount queries in the cleaner
 * join items to documents through that column.
 */
package resto.chain.production;

import java.math.BigDecimal;
import java.util.Comparator;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConverterProperties;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;

/**
 * Позиция документа заказа на производство.
 */
@Entity
@AccessType("field")
@TableIndexes({
        // Supports looking up items by their owning document.
        @TableIndex(columnNames = "document_id")
})
public class ProductionOrderItem extends AbstractProductWithUnitDocumentItem {
    // Orders items by tab number and then by position. The comparator is rebuilt on each call, and
    // two items with equal tab numbers must both have a non-null position, or the comparison of
    // the Integer keys fails.
    public static final Comparator<ProductionOrderItem> POSITION_COMPARATOR = (o1, o2) -> {
        Comparator<ProductionOrderItem> comparator = Comparator.comparing(ProductionOrderItem::getTabNum).thenComparing(ProductionOrderItem::getPosition);
        return comparator.compare(o1, o2);
    };

    // Every item must belong to a document.
    @ManyToOne
    @NotNull
    private ProductionOrderDocument document;

    // The converter creates no setter for this field, and it stays null unless the full
    // constructor or setAmountOriginal supplies a value.
    @ConverterProperties(createSetter = false)
    private BigDecimal amountOriginal = null;

    // The store is persisted through the ReferenceEntityType mapping.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    // Property handle whose name matches the store field, for use in property-based access.
    public static final Property<Store> STORE = new Property<>("store");

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid franchiseStoreId;

    private String tabName;
    // A primitive int, so an item that is never assigned a tab number has tab number 0.
    private int tabNum;
    private String comment;
    private Integer position;

    // No-argument constructor, left protected for the persistence layer.
    protected ProductionOrderItem() {
    }

    // The product, amount, unit, number and container id go to the superclass. The franchise store
    // id is not set here and stays null until setFranchiseStoreId is called.
    @SuppressWarnings("deprecation")
    public ProductionOrderItem(ProductionOrderDocument document, int num, Product product, BigDecimal amount,
                               MeasureUnit amountUnit, Store store, String tabName, int tabNum, Guid containerId,
                               String comment, Integer position, BigDecimal amountOriginal) {
        super(num, product, amount, amountUnit, containerId);
        this.document = document;
        this.store = store;
        this.tabName = tabName;
        this.tabNum = tabNum;
        this.comment = comment;
        this.position = position;
        this.amountOriginal = amountOriginal;
    }

    public ProductionOrderDocument getDocument() {
        return document;
    }

    public BigDecimal getAmountOriginal() {
        return amountOriginal;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public String getTabName() {
        return tabName;
    }

    public int getTabNum() {
        return tabNum;
    }

    public String getComment() {
        return comment;
    }

    public Integer getPosition() {
        return position;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void setTabNum(int tabNum) {
        this.tabNum = tabNum;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setAmountOriginal(BigDecimal amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    @Nullable
    public Guid getFranchiseStoreId() {
        return franchiseStoreId;
    }

    public void setFranchiseStoreId(@Nullable Guid franchiseStoreId) {
        this.franchiseStoreId = franchiseStoreId;
    }
}
