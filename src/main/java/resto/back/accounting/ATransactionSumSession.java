/*
 * Stores one revaluation record for goods written off from a store within a sales session, which
 * may be absent: the source store, the product, an optional size, a sum and a calculated amount.
 * ATransactionSumSessionKey carries the five identifying values (session, date, store, product,
 * size), and the key-based constructor and getKey() convert between the key and the entity. The
 * unique index over the same columns allows one row per key; on Postgres it coalesces a null size
 * so that two rows without a size still count as duplicates. Only the sum and the amount can
 * change after construction, and ATransactionSumSessionLoader handles the entity in the cache.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.SessionBase;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.upgrade.FillFactorGroup;
import resto.event.RestoEvent;

/**
 * Транзакция переоценки товара, списываемого со склада, сессионная.
 *
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@RootCachedEntity(loader = ATransactionSumSessionLoader.class)
@AccessType("field")
@TableIndexes(
    fillFactor = FillFactorGroup.SPARSE,
    value = {
        @TableIndex(columnNames = "date", clustered = true),
        @TableIndex(name = "ATransactionSumSession_Session", columnNames = { "session_id", "from_account", "to_product", "to_productSize", "date" },
            postgresColumnNames = { "session_id", "from_account", "to_product", "COALESCE(to_productSize, '00000000-0000-0000-0000-000000000000')", "date" },
            includedColumnNames = { "sum", "to_amount" }, unique = true)
    })
@DependsOn(ProductWriteoffTransaction.class)
public class ATransactionSumSession extends RestoEvent implements SessionBase {
    // Null when the record belongs to no session; it is the leading column of the unique index, so
    // lookups by session can use that index.
    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable private final Guid sessionId;
    /**
     * Подразделение, из которого списан товар.
     */
    @Column(name = "from_account")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull @org.jetbrains.annotations.NotNull private final Store storeFrom;
    /**
     * Товар, по которому был задан расчёт изменения сумм.
     */
    @Column(name = "to_product")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull @org.jetbrains.annotations.NotNull private final Product productTo;
    /**
     * Размер товара, по которому был задан расчёт изменения сумм.
     * Если null, то речь идёт о модификаторе.
     */
    @Column(name = "to_productSize")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable private final ProductSize productSizeTo;
    /**
     * Соответствующая сумма.
     */
    @Column(name = "sum")
    @NotNull @org.jetbrains.annotations.NotNull private BigDecimal sum;
    /**
     * Расчётное количество.
     */
    @Column(name = "to_amount")
    @NotNull @org.jetbrains.annotations.NotNull private BigDecimal amountTo;

    // Used by the persistence layer, which fills the final fields directly because access type is
    // "field"; the nulls exist only so the final fields are assigned.
    protected ATransactionSumSession() {
        sessionId = null;
        storeFrom = null;
        productTo = null;
        productSizeTo = null;
        sum = null;
        amountTo = null;
    }

    public ATransactionSumSession(Guid id, @org.jetbrains.annotations.NotNull Date date, @Nullable Guid sessionId, @org.jetbrains.annotations.NotNull Store storeFrom, @org.jetbrains.annotations.NotNull Product productTo, @Nullable ProductSize productSizeTo, @org.jetbrains.annotations.NotNull BigDecimal sum, @org.jetbrains.annotations.NotNull BigDecimal amountTo) {
        super(id, date);
        this.sessionId = sessionId;
        this.storeFrom = storeFrom;
        this.productTo = productTo;
        this.productSizeTo = productSizeTo;
        this.sum = sum;
        this.amountTo = amountTo;
    }
    // Takes the date and all identifying fields from the key, so getKey() on the result returns a
    // key equal to the one passed in.
    public ATransactionSumSession(Guid id, @org.jetbrains.annotations.NotNull ATransactionSumSessionKey key, @org.jetbrains.annotations.NotNull BigDecimal sum, @org.jetbrains.annotations.NotNull BigDecimal amountTo) {
        super(id, key.getDate());
        this.sessionId = key.getSessionId();
        this.storeFrom = key.getStoreFrom();
        this.productTo = key.getProductTo();
        this.productSizeTo = key.getProductSizeTo();
        this.sum = sum;
        this.amountTo = amountTo;
    }

    // Always zero, because the entity holds a single total and no item list.
    public int getItemsCount() {
        return 0;
    }

    // Builds a new key on each call from the current identifying fields; since those are final,
    // every call on one instance yields equal keys.
    @org.jetbrains.annotations.NotNull public ATransactionSumSessionKey getKey() {
        return new ATransactionSumSessionKey(sessionId, getDate(), storeFrom, productTo, productSizeTo);
    }

    // Part of SessionBase; callers must handle null for records that belong to no session.
    @Override
    @Nullable
    public Guid getSessionId() {
        return sessionId;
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

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }
    // The assignment sits between updating() and update() from the event base class, so the change
    // is surrounded by the base class's update handling.
    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        updating();
        this.sum = sum;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountTo() {
        return amountTo;
    }
    // Changed in the same way as the sum, between updating() and update().
    public void setAmountTo(@org.jetbrains.annotations.NotNull BigDecimal amountTo) {
        updating();
        this.amountTo = amountTo;
        update();
    }
}
