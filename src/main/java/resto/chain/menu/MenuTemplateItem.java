/*
 * One row of a price list: a position number, a product, an optional size, a base-category price
 * and prices for the other client categories. equals and hashCode cover every field. The base
 * price goes through DecimalUtils.areEqual and DecimalUtils.hashCode, so the same helper family
 * serves both methods. toString prints "excluded" in place of a missing base price.
 */
package resto.chain.menu;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

/**
 * Единичная ссылка на цена из прайс-листа, привязанная к товару.
 * Позиции в прайслисте нумеруются для хранения сортировочного порядка.
 */
@DataClassEntityField
public class MenuTemplateItem {

    private int num;

    @NotNull
    private Product product;

    @Nullable
    private ProductSize productSize;
    
    @Nullable
    private BigDecimal priceForBaseCategory;

    /**
     * Starts as an empty HashMap. The full constructor stores the caller's map as given, and the
     * getter returns that same map.
     */
    @NotNull
    private Map<ClientPriceCategory, BigDecimal> pricesForCategories = Maps.newHashMap();

    /**
     * Пустой конструктор для вставки в DataClass.
     * Не рекомендуется его использование.
     */
    public MenuTemplateItem() {
        // The num field stays 0, the nullable fields stay null and the category map stays empty.
        product = null;
    }

    public MenuTemplateItem(int num, @NotNull Product product, @Nullable ProductSize productSize, @Nullable BigDecimal priceForBaseCategory, @NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        this.num = num;
        this.product = product;
        this.productSize = productSize;
        this.priceForBaseCategory = priceForBaseCategory;
        this.pricesForCategories = pricesForCategories;
    }

    public int getNum() {
        return num;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }
    
    @Nullable
    public BigDecimal getPriceForBaseCategory() {
        return priceForBaseCategory;
    }

    @NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MenuTemplateItem that = (MenuTemplateItem) o;
        // The int num is boxed for Objects.equals, which gives the same result as ==.
        return Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize) &&
                Objects.equals(num, that.num) &&
                DecimalUtils.areEqual(priceForBaseCategory, that.priceForBaseCategory) &&
                Objects.equals(pricesForCategories, that.pricesForCategories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, productSize, num, DecimalUtils.hashCode(priceForBaseCategory), pricesForCategories);
    }

    @Override
    public String toString() {
        // Example: with num 3, no size and no base price, this gives "[3, P (null), excluded]",
        // where P is the product's own toString; a set size is shown by its short name value.
        return String.format("[%d, %s (%s), %s]",
                num, product, productSize == null ? null : productSize.getShortName().getValue(), priceForBaseCategory == null ? "excluded" : priceForBaseCategory);
    }
}
