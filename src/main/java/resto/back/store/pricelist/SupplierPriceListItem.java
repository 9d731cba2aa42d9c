/*
 * Persistent line of a supplier price list. It adds the supplier's own product to the native
 * product, container, cost price and allowable deviation held by AbstractIncomingPriceListItem.
 * During validation it rejects supplier products of forbidden types.
 */
package resto.back.store.pricelist;

import com.google.common.base.Function;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

@Entity
@AccessType("field")
@TableIndexes({@TableIndex(columnNames = "priceList", clustered = true)})
public class SupplierPriceListItem extends AbstractIncomingPriceListItem {
    // Guava function that extracts the supplier product, for use with Guava collection transforms.
    public static final Function<SupplierPriceListItem, Product> FUNCTION_SUPPLIER_PRODUCT =
            input -> input.getSupplierProduct();

    /**
     * Товар поставщика
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product supplierProduct;

    protected SupplierPriceListItem() {
        // Leaves supplierProduct null; only the full constructor and the setter assign it.
        supplierProduct = null;
    }

    public SupplierPriceListItem(
            @org.jetbrains.annotations.NotNull Product nativeProduct,
            @org.jetbrains.annotations.NotNull Product supplierProduct,
            @org.jetbrains.annotations.NotNull Guid containerId,
            @org.jetbrains.annotations.NotNull BigDecimal costPrice,
            BigDecimal allowablePriceDeviation
    ) {
        super(nativeProduct, containerId, costPrice, allowablePriceDeviation);
        this.supplierProduct = supplierProduct;
    }

    @org.jetbrains.annotations.NotNull
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@org.jetbrains.annotations.NotNull Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void validateItem(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // The inherited item checks run first, so their errors come before this one.
        super.validateItem(info);
        final ProductType supplierProductType = supplierProduct.getType();
        // OUTER is accepted even when FORBIDDEN_PRODUCT_TYPES contains it. Any other forbidden
        // type of the supplier product adds one error naming the product and its localized type.
        if (supplierProductType != ProductType.OUTER && FORBIDDEN_PRODUCT_TYPES.contains(supplierProductType)) {
            info.error(LocalizationUtil.getMessage(
                    RestoServerErrors.ProductOfTypeCannotBeUsedInPriceList,
                    new Object[]{supplierProduct.getName(), LocalizationUtil.getEnumName(supplierProductType)}
            ));
        }
    }

    @Override
    public String toStringOverride(){
        // Appends this item's fields to the inherited string. The deleted flag comes from
        // isDeleted.
        return String.format("%s {nativeProduct=%s, container=%s, " +
                "supplierProduct=%s, costPrice=%s, deleted=%s}",
                super.toStringOverride(), getNativeProduct(), getContainerId(),
                getSupplierProduct(), getCostPrice(), isDeleted());
    }
}
