/*
 * Describes one auto-addition rule: which product is added, how the addition is applied, in what
 * quantity and which initiator products trigger it. A deleted flag marks a rule as removed while
 * the item stays in place.
 */
package resto.front.autoAdditionSettings;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.NotNull;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class AutoAdditionSettingsItem {

    @NotNull
    @org.jetbrains.annotations.NotNull private Product product;

    @NotNull
    @org.jetbrains.annotations.NotNull private AutoAdditionType autoAdditionType;

    @NotNull
    @org.jetbrains.annotations.NotNull private BigDecimal quantity;

    @NotNull
    @org.jetbrains.annotations.NotNull private final Set<Product> initiatorProducts = Sets.newHashSet();

    @NotNull
    private boolean deleted;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AutoAdditionSettingsItem() {
        this.product = null;
        this.autoAdditionType = null;
        this.quantity = null;
    }

    public AutoAdditionSettingsItem(@org.jetbrains.annotations.NotNull Product product,
                                    @org.jetbrains.annotations.NotNull AutoAdditionType autoAdditionType,
                                    @org.jetbrains.annotations.NotNull BigDecimal quantity,
                                    @org.jetbrains.annotations.NotNull Set<Product> initiatorProducts) {
        this.product = product;
        this.autoAdditionType = autoAdditionType;
        this.quantity = quantity;
        // Copies the caller's products into this item's own set, so later changes to the argument
        // do not affect this item.
        this.initiatorProducts.addAll(initiatorProducts);
        this.deleted = false;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product p) {
        this.product = p;
    }

    @org.jetbrains.annotations.NotNull
    public AutoAdditionType getAutoAdditionType() {
        return autoAdditionType;
    }

    public void setAutoAdditionType(@org.jetbrains.annotations.NotNull AutoAdditionType autoAdditionType) {
        this.autoAdditionType = autoAdditionType;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(@org.jetbrains.annotations.NotNull BigDecimal quantity) {
        this.quantity = quantity;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Product> getInitiatorProducts() { return initiatorProducts; }

    /**
     * Joins initiator product names in hash-set order, so the order can differ between runs.
     * Products A and B build "A, B, ", and stripping the trailing commas and spaces gives "A, B".
     * An empty set gives "". A name that itself ends in a comma or space also loses those
     * characters when it comes last.
     */
    public String getInitiatorProductsString() {
        StringBuilder sb = new StringBuilder();
        for (Product p: initiatorProducts) {
            sb.append(String.format("%s, ", p.getName()));
        }

        return StringUtils.stripEnd(sb.toString(), ", ");
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Only sets the flag; the item stays in its settings list.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
