/*
 * Value object identifying menu-change items that are to be merged: two keys are equal when their
 * department sets, products, sizes and scheduled-document ids are all equal. hashCode uses the
 * same four fields, so keys work in hash maps and sets. The class check in equals means a subclass
 * instance never equals a plain key. toString prints the product, the size's short name, the
 * department names and only whether a scheduled id is present.
 */
package resto.chain.menu;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductAwareKey;
import resto.back.store.ProductSize;
import resto.back.store.WithProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.Named;

/**
 * Ключ для элементов документов изменений в дереве меню, по совпадению которых их надо объединять.
 */
public class TreeMenuChangeDocumentItemKey implements ProductAwareKey, WithProductSize {

    /**
     * Set is kept as given, not copied; equality uses Set.equals, so order does not matter, but
     * changing the set after the key is in a hash map changes its hash.
     */
    @NotNull
    private final Set<DepartmentEntity> departments;

    @NotNull
    private final Product product;

    @Nullable
    private final ProductSize productSize;

    /**
     * Идентификатор отложенного документа или null, если документ не отложен.
     */
    @Nullable
    private final Guid scheduledDocumentId;

    public TreeMenuChangeDocumentItemKey(
        @NotNull Set<DepartmentEntity> departments,
        @NotNull Product product, @Nullable ProductSize productSize,
        @Nullable Guid scheduledDocumentId
    ) {
        this.product = product;
        this.productSize = productSize;
        this.departments = departments;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    public @NotNull Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public @NotNull Product getProduct() {
        return product;
    }

    @Override
    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public Guid getScheduledDocumentId() {
        return scheduledDocumentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TreeMenuChangeDocumentItemKey that = (TreeMenuChangeDocumentItemKey) o;

        // Size and scheduled id may be null and are compared null-safely; departments and product
        // are required non-null.
        return departments.equals(that.departments) &&
            product.equals(that.product) &&
            Objects.equals(productSize, that.productSize) &&
            Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(departments, product, productSize, scheduledDocumentId);
    }

    @Override
    public String toString() {
        // Prints a boolean for the scheduled state instead of the id itself.
        return String.format("[%s (%s), departments: %s, scheduled: %s]",
            product,
            productSize == null ? null : productSize.getShortName().getValue(),
            departments.stream()
                .map(Named::getName)
                .collect(Collectors.toList()),
            scheduledDocumentId != null
        );
    }
}
