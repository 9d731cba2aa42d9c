/*
 * Base for rows that keep a ProductValue for one store and product pair over a date interval
 * starting at dateFrom. The pair is embedded into the row's own store and product columns and is
 * also the key of the keyed time table, so rows are told apart by pair and interval. Subclasses
 * build rows through the checked constructor, while the no-argument one leaves both fields null.
 */
package resto.back.store.recompute;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.hibernate.validator.NotNull;

import resto.RestoException;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;

/**
 * Базовая зависимость от STORE_PRODUCT, хранящая значение, которое
 * отличается в разных диапазонах дат.
 */
@MappedSuperclass
@TableIndexes({
        // The clustered index puts dateFrom first, while the second index leads with product, then
        // store, and also covers both interval bounds.
        @TableIndex(columnNames = {"dateFrom", "store", "product"}, clustered = true),
        @TableIndex(columnNames = {"product", "store", "dateFrom", "dateTo"})
})
public abstract class AbstractPriceTableItem extends AbstractKeyedTimeTableItem<StoreProductPair> {

    public static final Property<StoreProductPair> STORE_PRODUCT = new Property<>("storeProduct");

    // Dotted paths reach into the embedded pair, so criteria can filter on product or store alone.
    public static final Property<Product> PRODUCT = new Property<>("storeProduct.product");
    public static final Property<Store> STORE = new Property<>("storeProduct.store");

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "store", column = @Column(name = "store", nullable = false)),
            @AttributeOverride(name = "product", column = @Column(name = "product", nullable = false))
    })
    @NotNull
    private StoreProductPair storeProduct;

    @Embedded
    private ProductValue value;

    protected AbstractPriceTableItem() {
    }

    // Both arguments are checked after the superclass has taken dateFrom; a null one raises
    // RestoException instead of producing a row without key or value.
    protected AbstractPriceTableItem(Date dateFrom, StoreProductPair storeProduct, ProductValue value) {
        super(dateFrom);
        if (storeProduct == null) {
            throw RestoException.format("Argument storeProduct is null");
        }
        if (value == null) {
            throw RestoException.format("Argument value is null");
        }
        this.storeProduct = storeProduct;
        this.value = value;
    }

    // Always zero for this class, whatever the row holds.
    public int getItemsCount() {
        return 0;
    }

    @Override
    public StoreProductPair getKey() {
        return storeProduct;
    }

    public StoreProductPair getStoreProduct() {
        return storeProduct;
    }

    public ProductValue getValue() {
        return value;
    }

    @Override
    public String toStringOverride() {
        return String.format("%s{%s, %s, value=%s}", getClass().getSimpleName(), storeProduct, getDateInterval(), value);
    }
}
