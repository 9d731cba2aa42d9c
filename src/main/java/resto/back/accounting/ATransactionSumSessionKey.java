/*
 * Holds the value that identifies one ATransactionSumSession: session, date, source store, product
 * and optional size, which are the same columns as that entity's unique index. It is immutable and
 * compares by value, so it can serve as a map or set key when grouping or finding these records.
 * Null session and null size are allowed, and two keys that both have null in the same field match
 * in that field.
 */
package resto.back.accounting;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Objects;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ATransactionSumSessionKey {
    @Type(type = "resto.db.hibernate.type.GuidType") @Nullable private final Guid sessionId;
    @NotNull @org.jetbrains.annotations.NotNull private final Date date;
    /** Подразделение, из которого списан товар. */
    @NotNull @org.jetbrains.annotations.NotNull private final Store storeFrom;
    /** Товар, по которому был задан расчёт изменения сумм. */
    @NotNull @org.jetbrains.annotations.NotNull private final Product productTo;
    /** Размер товара, по которому был задан расчёт изменения сумм.
    * Если null, то речь идёт о модификаторе. */
    @Nullable private final ProductSize productSizeTo;

    /**
     * Needed by the data-class framework, as the annotation marks; an instance built this way has
     * null in fields that are otherwise declared non-null.
     */
    @ConstructorWithoutArgs
    protected ATransactionSumSessionKey() {
        sessionId = null;
        date = null;
        storeFrom = null;
        productTo = null;
        productSizeTo = null;
    }

    /**
     * The date is stored as given, and equality later compares it by its millisecond value.
     */
    public ATransactionSumSessionKey(@Nullable Guid sessionId, @org.jetbrains.annotations.NotNull Date date, @org.jetbrains.annotations.NotNull Store storeFrom, @org.jetbrains.annotations.NotNull Product productTo, @Nullable ProductSize productSizeTo) {
        this.sessionId = sessionId;
        this.date = date;
        this.storeFrom = storeFrom;
        this.productTo = productTo;
        this.productSizeTo = productSizeTo;
    }

    @Nullable public Guid getSessionId() {
        return sessionId;
    }

    @org.jetbrains.annotations.NotNull public Date getDate() {
        return date;
    }

    @org.jetbrains.annotations.NotNull public Store getStoreFrom() {
        return storeFrom;
    }

    @org.jetbrains.annotations.NotNull public Product getProductTo() {
        return productTo;
    }

    @Nullable public ProductSize getProductSizeTo() {
        return productSizeTo;
    }

    /**
     * Uses a getClass() comparison, so an instance of a subclass never equals a base-class key
     * even when all five fields match.
     */
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ATransactionSumSessionKey that = (ATransactionSumSessionKey) o;
        // Objects.equals treats two nulls as equal: keys with a null session, the same date, store
        // and product, and a null size are equal.
        return Objects.equals(sessionId, that.sessionId) &&
            Objects.equals(date, that.date) &&
            Objects.equals(storeFrom, that.storeFrom) &&
            Objects.equals(productTo, that.productTo) &&
            Objects.equals(productSizeTo, that.productSizeTo);
    }

    /**
     * Hashes the same five fields that equals compares, so equal keys always land in the same hash
     * bucket.
     */
    @Override public int hashCode() {
        return Objects.hash(sessionId, date, storeFrom, productTo, productSizeTo);
    }

    @Override
    public String toString() {
        // Lists all five fields by name, printing null ones as null, to make keys readable in
        // logs.
        return MoreObjects.toStringHelper(this)
            .add("sessionId", sessionId)
            .add("date", date)
            .add("storeFrom", storeFrom)
            .add("productTo", productTo)
            .add("productSizeTo", productSizeTo)
            .toString();
    }
}
