/*
 * Value key for a price-list entry: department, product, optional product size and optional
 * scheduled document id. equals and hashCode cover all four fields with null matching null, which
 * makes it usable as a hash key, as PriceListDto does. It is built from raw ids or from a
 * PriceListItemKey entity, whose referenced objects are reduced to their ids.
 */
package resto.chain.menu.dto;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.PriceListItemKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PriceListItemKeyDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid departmentId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid productId;

    @Nullable
    private final Guid productSizeId;

    /**
     * PriceListDto's helper leaves this null for documents without a schedule, so scheduled and
     * unscheduled prices get distinct keys.
     */
    @Nullable
    private final Guid scheduledDocumentId;

    /**
     * All fields null; equals and hashCode still work because both handle nulls.
     */
    @ConstructorWithoutArgs
    protected PriceListItemKeyDto() {
        departmentId = null;
        productId = null;
        productSizeId = null;
        scheduledDocumentId = null;
    }

    public PriceListItemKeyDto(@org.jetbrains.annotations.NotNull Guid departmentId,
                               @org.jetbrains.annotations.NotNull Guid productId,
                               @Nullable Guid productSizeId,
                               @Nullable Guid scheduledDocumentId) {
        this.departmentId = departmentId;
        this.productId = productId;
        this.productSizeId = productSizeId;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    /**
     * A missing product size stays null instead of being dereferenced.
     */
    public PriceListItemKeyDto(@org.jetbrains.annotations.NotNull PriceListItemKey key) {
        this(key.getDepartment().getId(),
            key.getProduct().getId(),
            key.getProductSize() == null ? null : key.getProductSize().getId(),
            key.getScheduledDocumentId()
        );
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDepartmentId() {
        return departmentId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getProductId() {
        return productId;
    }

    @Nullable
    public Guid getProductSizeId() {
        return productSizeId;
    }

    @Nullable
    public Guid getScheduledDocumentId() {
        return scheduledDocumentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses exact class comparison rather than instanceof, so an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass())
            return false;
        PriceListItemKeyDto that = (PriceListItemKeyDto) o;
        // Example: (D,P,null,null) equals another (D,P,null,null), but differs from (D,P,null,Doc)
        // because the scheduled document ids differ.
        return Objects.equals(departmentId, that.departmentId) &&
               Objects.equals(productId, that.productId) &&
               Objects.equals(productSizeId, that.productSizeId) &&
               Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so keys that are equal land in the same
        // bucket.
        return Objects.hash(departmentId, productId, productSizeId, scheduledDocumentId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("department", departmentId)
                .add("product", productId)
                .add("productSize", productSizeId)
                .add("scheduledDocument", scheduledDocumentId)
                .toString();
    }
}
