/*
 * Holds one observed purchase price of a product, taken from an incoming invoice item, a supplier
 * price list or an independent price list. Along with the price it keeps the supplier-side
 * product, the supplier, the container, the date and an invoice flag supplied by the caller. The
 * three source constructors read their values from the document objects and delegate to the two
 * field-setting constructors, so an instance is built in one step and its fields are final.
 * getPricePerUnit turns a price quoted per container into a price per base unit, and equals and
 * hashCode let instances be compared and kept in hashed collections.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostMinPriceInfo implements SupplierPrice {

    @NotNull
    private final Product product;
    @Nullable
    private final Product supplierProduct;
    @Nullable
    private final User supplier;
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal price;
    @Nullable
    private final Guid containerId;
    @org.hibernate.validator.NotNull
    @NotNull
    private final Date date;
    /**
     * Set from the constructor argument, not from the kind of source, so the invoice constructor
     * can still record false.
     */
    private final boolean isFromInvoice;

    /**
     * Leaves every field null or false, so the getters marked NotNull return null on an instance
     * built this way.
     */
    @ConstructorWithoutArgs
    protected FoodcostMinPriceInfo() {
        this.product = null;
        this.supplierProduct = null;
        this.supplier = null;
        this.price = null;
        this.containerId = null;
        this.date = null;
        this.isFromInvoice = false;
    }

    public FoodcostMinPriceInfo(@NotNull Product product, @Nullable Product supplierProduct, @Nullable User supplier, @NotNull BigDecimal price, @Nullable Guid containerId, @NotNull Date date, boolean isFromInvoice) {
        this.product = product;
        this.supplierProduct = supplierProduct;
        this.supplier = supplier;
        this.price = price;
        this.containerId = containerId;
        this.date = DateUtils.copyDate(date);
        this.isFromInvoice = isFromInvoice;
    }

    /**
     * From document with no supplier info
     */
    public FoodcostMinPriceInfo(@NotNull Product product, @NotNull BigDecimal price, @Nullable Guid containerId, @NotNull Date date, boolean isFromInvoice) {
        this.product = product;
        this.price = price;
        this.containerId = containerId;
        this.date = DateUtils.copyDate(date);
        this.isFromInvoice = isFromInvoice;
        this.supplierProduct = null;
        this.supplier = null;
    }

    public FoodcostMinPriceInfo(@NotNull IncomingInvoiceItem item, boolean isFromInvoice) {
        // The supplier and the date come from the invoice header, not from the line item.
        this(item.getProduct(), item.getSupplierProduct(), item.getInvoice().getSupplier(), item.getPrice(), item.getContainerId(), item.getInvoice().getDateIncoming(), isFromInvoice);
    }

    public FoodcostMinPriceInfo(@NotNull SupplierPriceList list, @NotNull SupplierPriceListItem item, boolean isFromInvoice) {
        this(item.getNativeProduct(), item.getSupplierProduct(), list.getSupplier(), item.getCostPrice(), item.getContainerId(), list.getDateFrom(), isFromInvoice);
    }

    public FoodcostMinPriceInfo(@NotNull IndependentPriceList list, @NotNull IndependentPriceListItem item, boolean isFromInvoice) {
        // An independent price list carries no supplier, so this uses the variant that leaves
        // supplier and supplier product null.
        this(item.getNativeProduct(), item.getCostPrice(), item.getContainerId(), list.getDateFrom(), isFromInvoice);
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    @Override
    @Nullable
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    public boolean isFromInvoice() {
        return isFromInvoice;
    }

    @Override
    @NotNull
    public BigDecimal getPricePerUnit() {
        BigDecimal priceNorm = price;
        // A container id that the product does not know yields null, and the raw price is then
        // returned unchanged.
        Container container = containerId == null ? null : product.getContainerById(containerId);
        // A zero count is skipped so there is no division by zero. For example, a price of 120 for
        // a container with count 6 gives 20 per unit, while a count of 0 returns 120.
        if (container != null && !DecimalUtils.areEqual(container.getCount(), BigDecimal.ZERO))
            priceNorm = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(price, container.getCount());
        return priceNorm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FoodcostMinPriceInfo that = (FoodcostMinPriceInfo) o;

        if (isFromInvoice != that.isFromInvoice) return false;
        if (!product.equals(that.product)) return false;
        if (supplierProduct != null ? !supplierProduct.equals(that.supplierProduct) : that.supplierProduct != null)
            return false;
        if (supplier != null ? !supplier.equals(that.supplier) : that.supplier != null) return false;
        // Price is compared through DecimalUtils.areEqual instead of BigDecimal.equals, which
        // treats 1.0 and 1.00 as different.
        if (!DecimalUtils.areEqual(price, that.price)) return false;
        if (containerId != null ? !containerId.equals(that.containerId) : that.containerId != null) return false;
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
        // Only product and supplier feed the hash. Both are also compared in equals, so equal
        // instances still hash alike, and prices of one product from one supplier share a bucket.
        int result = product.hashCode();
        result = 31 * result + (supplier != null ? supplier.hashCode() : 0);
        return result;
    }
}
