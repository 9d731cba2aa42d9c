/*
 * Holds a read-only snapshot of one product's current stock level against its minimum level at one
 * store. The constructor copies the product's id, name, number and parent group name, plus the
 * store name, into final fields. After construction the snapshot needs no further access to the
 * Product, ProductGroup or Store objects. Values are read back only through the getters.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class TopIngredientDto {

    @Nullable
    private final String productGroupName;
    @NotNull
    private final Guid   productId;
    @NotNull
    private final String productName;
    @Nullable
    private final String productNum;

    @NotNull
    private final String storeName;

    @NotNull
    private final BigDecimal currentLevel;
    @NotNull
    private final BigDecimal minimumLevel;

    // Конструктор без аргументов, поля остаются пустыми
    @ConstructorWithoutArgs
    protected TopIngredientDto() {
        // An instance built this way returns null from every getter, including those annotated as
        // never returning null.
        productGroupName = null;
        productId        = null;
        productName      = null;
        productNum       = null;
        storeName        = null;
        currentLevel     = null;
        minimumLevel     = null;
    }

    public TopIngredientDto(@NotNull Product product, @NotNull Store store,
            @NotNull BigDecimal currentLevel, @NotNull BigDecimal minimumLevel) {
        productId   = product.getId();
        productName = product.getName();
        productNum = product.getNum();
        // A product with no parent group gets a null group name here instead of raising an error.
        ProductGroup productGroup = product.getParent();
        productGroupName = productGroup == null ? null : productGroup.getName();

        storeName = store.getName();

        // Both levels are stored exactly as passed; they are not compared with each other, rounded
        // or checked for sign.
        this.currentLevel = currentLevel;
        this.minimumLevel = minimumLevel;
    }

    public @Nullable String getProductGroupName() {
        return productGroupName;
    }

    public @NotNull Guid getProductId() {
        return productId;
    }

    public @NotNull String getProductName() {
        return productName;
    }

    public @Nullable String getProductNum() {
        return productNum;
    }

    public @NotNull String getStoreName() {
        return storeName;
    }

    public @NotNull BigDecimal getCurrentLevel() {
        return currentLevel;
    }

    public @NotNull BigDecimal getMinimumLevel() {
        return minimumLevel;
    }
}
